/*
 * Decodes a JSON reply: a success flag plus an optional `csrf_token`, null when absent.
 */
package cn.welmezo.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CSRFResponse(
    val success: Boolean,
    @SerialName("csrf_token")
    val csrfToken: String? = null,
)
