/*
 * Decoded JSON reply with a success flag; error and both answer texts become null when their keys
 * are absent.
 */
package cn.welmezo.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BibleAPIResponse(
    val success: Boolean,
    val error: String? = null,
    @SerialName("ai_response")
    val aiResponse: String? = null,
    @SerialName("ai_response_formatted")
    val aiResponseFormatted: String? = null,
)
