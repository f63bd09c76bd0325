/*
 * Holds captured audio bytes with their MIME type, duration, highest average power and silence
 * flag.
 */
package cn.welmezo.bible

data class RecordedAudio(
    val data: ByteArray,
    val mimeType: String,
    val durationSeconds: Double,
    val maxAveragePower: Float,
    val hasExceededSilenceThreshold: Boolean,
)
