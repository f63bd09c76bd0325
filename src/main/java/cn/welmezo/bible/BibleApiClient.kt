/*
 * Wraps the server's HTTP calls for coroutine callers. send fetches the CSRF token lazily before
 * its first POST, and request runs every call on the IO dispatcher, attaching whatever token is
 * cached. Answers are decoded leniently, so fields the server adds beyond the response classes are
 * ignored.
 */
package cn.welmezo.bible

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Talks to the server named by the system property bible.api.url: GET /csrf gives the token that
 * every POST /query carries in X-CSRF-Token. An answer that is not a success throws with the
 * server's error text.
 */
class BibleApiClient {
    /**
     * Read once when the client is built, so the property must be set before construction; later
     * changes do not reach an existing client.
     */
    private val baseUrl = System.getProperty("bible.api.url", "http://localhost:8080")
    private val json = Json { ignoreUnknownKeys = true }
    private var csrfToken: String? = null

    suspend fun fetchCSRF() {
        val response = json.decodeFromString<CSRFResponse>(request("GET", "/csrf", null))
        // The token is stored only when the answer both reports success and carries one. In any
        // other case the call throws and the previous value of csrfToken is left as it was.
        csrfToken = response.csrfToken?.takeIf { response.success }
            ?: throw IOException("Unable to initialize security tokens.")
    }

    suspend fun send(payload: BibleQueryPayload): BibleAPIResponse {
        // The token is fetched only while none is held. After that the cached token is reused for
        // every query and is never fetched again, even when the server refuses it.
        if (csrfToken == null) fetchCSRF()
        val response = json.decodeFromString<BibleAPIResponse>(request("POST", "/query", json.encodeToString(payload)))
        if (!response.success) throw IOException(response.error ?: "Request failed.")
        return response
    }

    private suspend fun request(method: String, path: String, body: String?): String = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            csrfToken?.let { connection.setRequestProperty("X-CSRF-Token", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // A refused request still carries the server's JSON answer, in the error stream.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            stream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
