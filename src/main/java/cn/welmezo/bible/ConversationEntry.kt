/*
 * Serializable message record pairing a role string with its text content.
 */
package cn.welmezo.bible

import kotlinx.serialization.Serializable

@Serializable
data class ConversationEntry(
    val role: String,
    val content: String,
)
