// Stand-in for the microphone, a device that is not rebuilt here: a Robolectric shadow of
// MediaRecorder (registered in robolectric.properties) that hears the 16-bit mono PCM WAV file named
// by the system property microphone.wav, silence when unset or past its end, placed by the clock
// (SystemClock.elapsedRealtime) since start. stop() writes what was heard, as 16-bit PCM, to the
// recorder's output file.
package stubs

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    private var samples = ShortArray(0)
    private var sampleRate = 16_000
    private var startMs = 0L
    private var heard = 0 // samples already reported by getMaxAmplitude

    @Implementation
    override fun start() {
        super.start()
        System.getProperty("microphone.wav")?.let { readWav(File(it)) }
        startMs = SystemClock.elapsedRealtime()
    }

    /** The peak absolute sample heard since the previous call. */
    @Implementation
    protected fun getMaxAmplitude(): Int {
        val now = heardByNow()
        val peak = (heard until now).maxOfOrNull { abs(sampleAt(it).toInt()) } ?: 0
        heard = now
        return peak
    }

    @Implementation
    override fun stop() {
        super.stop()
        val count = heardByNow()
        val pcm = ByteBuffer.allocate(2 * count).order(ByteOrder.LITTLE_ENDIAN)
        repeat(count) { pcm.putShort(sampleAt(it)) }
        // Writes raw 16-bit PCM with no header, whatever output format and encoder were set,
        // whereas a real MediaRecorder writes audio encoded in the configured format.
        File(outputPath).writeBytes(pcm.array())
    }

    private fun heardByNow() = ((SystemClock.elapsedRealtime() - startMs) * sampleRate / 1000).toInt()

    private fun sampleAt(index: Int): Short = samples.getOrElse(index) { 0 }

    private fun readWav(file: File) {
        val bytes = file.readBytes()
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var chunk = 12 // after "RIFF", the size and "WAVE"
        while (chunk + 8 <= bytes.size) {
            val size = wav.getInt(chunk + 4)
            when (String(bytes, chunk, 4)) {
                "fmt " -> sampleRate = wav.getInt(chunk + 12)
                "data" -> samples = ShortArray(size / 2) { wav.getShort(chunk + 8 + 2 * it) }
            }
            chunk += 8 + size + (size and 1)
        }
    }
}
