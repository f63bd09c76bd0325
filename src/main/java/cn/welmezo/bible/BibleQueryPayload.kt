/*
 * Serializable query carrying a store ID, question, answerOnlyDocs flag and conversation history;
 * the voice fields are nullable but have no defaults.
 */
package cn.welmezo.bible

import kotlinx.serialization.Serializable

@Serializable
data class BibleQueryPayload(
    val storeID: String,
    val question: String,
    val answerOnlyDocs: Boolean,
    val conversation: List<ConversationEntry>,
    val voiceBase64: String?,
    val voiceMime: String?,
)
