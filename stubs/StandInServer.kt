// Stand-in for the answering server, a real AI service that is not rebuilt here. It speaks the
// app's protocol on a free loopback port: GET /csrf issues a random token; POST /query refuses a
// missing or unknown token (403) and a request with neither question nor voice (400), and
// otherwise answers from the request itself.
package stubs

import cn.welmezo.bible.BibleAPIResponse
import cn.welmezo.bible.BibleQueryPayload
import cn.welmezo.bible.CSRFResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Serves on an ephemeral loopback port from construction until close, which stops it at once.
 * Tokens from /csrf join the shared tokens set and are never removed, so each stays valid; every
 * accepted query overwrites lastQuery, and its answer is HTML echoing its own fields.
 */
class StandInServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${server.address.hostString}:${server.address.port}"
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var lastQuery: BibleQueryPayload? = null

    init {
        server.createContext("/csrf") { reply(it, 200, Json.encodeToString(CSRFResponse(true, UUID.randomUUID().toString().also(tokens::add)))) }
        server.createContext("/query") { exchange ->
            val token = exchange.requestHeaders.getFirst("X-CSRF-Token")
            if (token == null || token !in tokens) return@createContext refuse(exchange, 403, "Invalid or missing security token.")
            val query = Json.decodeFromString<BibleQueryPayload>(exchange.requestBody.readBytes().decodeToString())
            if (query.question.isBlank() && query.voiceBase64.isNullOrEmpty()) {
                refuse(exchange, 400, "Ask a question or record one.")
            } else {
                lastQuery = query
                reply(exchange, 200, Json.encodeToString(BibleAPIResponse(true, aiResponseFormatted = answer(query))))
            }
        }
        server.start()
    }

    private fun answer(query: BibleQueryPayload): String {
        val asked = if (query.question.isNotBlank()) "Question: ${query.question}"
            else "Voice question: ${Base64.getDecoder().decode(query.voiceBase64).size} bytes of ${query.voiceMime}"
        return "<p>Answer from ${query.storeID}</p><ul><li>$asked</li>" +
            "<li>Answer only from Bible: ${query.answerOnlyDocs}</li><li>Earlier messages: ${query.conversation.size}</li></ul>"
    }

    private fun refuse(exchange: HttpExchange, status: Int, error: String) =
        reply(exchange, status, Json.encodeToString(BibleAPIResponse(false, error)))

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
