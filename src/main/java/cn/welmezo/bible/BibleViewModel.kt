/*
 * Turns typed or spoken questions into requests to a remote answer API and keeps the state the UI
 * shows. Typed text goes straight to sendRequest. Voice starts in startRecording, which beeps and
 * records into a temporary m4a file while an IO polling job tracks loudness. stopRecording then
 * stops the recorder, rejects clips that are too short or too quiet, and Base64-encodes the rest
 * for sendRequest. The recorder, temp file and level fields are shared between main-thread
 * coroutines and that IO job. Each successful, non-blank answer appends a user turn and an
 * assistant turn to the history that is sent with later requests.
 */
package cn.welmezo.bible

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Base64
import kotlin.math.log10
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BibleViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val CHINESE_KEY = "usesChineseBiblePreference"
    }

    private val prefs: SharedPreferences = application.getSharedPreferences("bible_prefs", Context.MODE_PRIVATE)
    private val apiClient = BibleApiClient()
    /**
     * Chat history sent with every request. It grows only after a non-blank answer and is never
     * trimmed here.
     */
    private val conversation = mutableListOf<ConversationEntry>()

    var question: String by mutableStateOf("")
    var responseText: String by mutableStateOf("")
    var errorMessage: String? by mutableStateOf(null)
    var isLoading: Boolean by mutableStateOf(false)
    var isRecording: Boolean by mutableStateOf(false)
    /**
     * Set by stopRecording when a clip is rejected; nothing in this class sets it back to false.
     */
    var showShortRecordingAlert: Boolean by mutableStateOf(false)
    var showCopiedMessage: Boolean by mutableStateOf(false)

    // Settings toggles
    var answerOnlyFromBible: Boolean by mutableStateOf(true)
    var usesChineseBible: Boolean by mutableStateOf(false)

    private var recorder: MediaRecorder? = null
    private var currentAudioFile: File? = null
    private var recordingStartMs: Long = 0L
    /**
     * Covers the window between startRecording and the recorder actually running (beep plus 150
     * ms), so stopRecording knows to wait instead of stopping a recorder that does not exist yet.
     */
    private var isStartingRecording = false

    /**
     * In seconds, compared with RecordedAudio.durationSeconds.
     */
    private val minRecordingDurationToSend = 1.0
    private val minAveragePowerToSend = -45f
    /**
     * Power values are dBFS, where 0 is full scale and -160 is the floor used for silence. Despite
     * the name, this holds the loudest single polled reading.
     */
    private var maxAveragePower: Float = -160f
    private var hasExceededSilenceThreshold: Boolean = false
    private var adaptiveSilenceThreshold: Float? = null
    private var levelJob: Job? = null
    private val baselineSamples = mutableListOf<Float>()
    private val silenceThreshold: Float = -50f

    /**
     * Readings taken within this many ms of start form the noise baseline. With polling every 100
     * ms, that is usually only the first one or two readings.
     */
    private val baselineWindowMs: Long = 100
    /**
     * Added to the baseline average, then clamped to the range set by the next two fields. For
     * example, a baseline of -58 gives -53, while a baseline of -70 gives -65, which is raised to
     * -60.
     */
    private val baselineSilenceOffset: Float = 5f
    private val minAdaptiveSilenceThreshold: Float = -60f
    private val maxAdaptiveSilenceThreshold: Float = -35f

    /**
     * Only the language toggle is restored; answerOnlyFromBible always starts as true.
     */
    init {
        usesChineseBible = prefs.getBoolean(CHINESE_KEY, false)
    }

    val currentTitle: String
        get() = if (usesChineseBible) "CUV Bible Study" else "NIV Bible Study"

    fun updateUsesChineseBible(enabled: Boolean) {
        usesChineseBible = enabled
        // apply writes to disk asynchronously, while the in-memory state changes at once.
        prefs.edit().putBoolean(CHINESE_KEY, enabled).apply()
    }

    fun bootstrapSecurity() {
        viewModelScope.launch {
            try {
                apiClient.fetchCSRF()
            } catch (error: Throwable) {
                // Falls back to fixed text when the thrown error carries no message.
                errorMessage = error.message ?: "Unable to initialize security tokens."
            }
        }
    }

    fun submitText() {
        // A whitespace-only question is ignored, but a valid one is sent untrimmed.
        if (question.trim().isEmpty()) return
        sendRequest(voiceBase64 = null, voiceMime = null, questionText = question)
    }

    fun onMicrophonePermissionDenied() {
        errorMessage = "Microphone permission is required to record."
    }

    fun startRecording() {
        // Ignores the request while a recording is running or starting, or while a request is in
        // flight.
        if (isRecording || isStartingRecording || isLoading) return
        errorMessage = null
        isStartingRecording = true
        // Set before the recorder exists so the UI switches at once; the launch below reverts it
        // if starting fails.
        isRecording = true

        viewModelScope.launch {
            playBeep()
            // Waits until the 100 ms start tone has ended before the recorder begins.
            delay(150)
            try {
                startRecorderInternal()
            } catch (error: Throwable) {
                isRecording = false
                isStartingRecording = false
                errorMessage = "Unable to start recording."
                return@launch
            }
            isStartingRecording = false
        }
    }

    fun stopRecording() {
        if (!isRecording && !isStartingRecording) return

        viewModelScope.launch {
            // The start coroutine clears isStartingRecording on both success and failure, so this
            // loop always ends.
            while (isStartingRecording) {
                delay(50)
            }

            // Returns null when no recorder was running, for example after a failed start, which
            // is then reported as a failed recording.
            val recordedAudio = stopRecorderInternal()
            isRecording = false
            isStartingRecording = false

            if (recordedAudio == null) {
                errorMessage = "Recording failed."
                return@launch
            }

            // For example, a 0.8 s clip is rejected, as is a 2 s clip whose loudest reading was
            // -50 dBFS.
            val isTooShort = recordedAudio.durationSeconds < minRecordingDurationToSend
            val hasNotReachedSilenceThreshold = !recordedAudio.hasExceededSilenceThreshold
            val isVeryQuiet = recordedAudio.maxAveragePower < minAveragePowerToSend

            if (isTooShort || hasNotReachedSilenceThreshold || isVeryQuiet) {
                showShortRecordingAlert = true
                return@launch
            }

            val voiceBase64 = Base64.getEncoder().encodeToString(recordedAudio.data)
            // An empty question text makes sendRequest log this turn as a voice placeholder.
            sendRequest(voiceBase64 = voiceBase64, voiceMime = recordedAudio.mimeType, questionText = "")
        }
    }

    fun showCopiedFeedback() {
        // Each call starts its own one-second timer, so an earlier timer can hide the message
        // shown by a later call early.
        if (responseText.isEmpty()) return

        showCopiedMessage = true
        // Reset after 1 second
        viewModelScope.launch {
            delay(1000)
            showCopiedMessage = false
        }
    }

    private fun sendRequest(
        voiceBase64: String?,
        voiceMime: String?,
        questionText: String
    ) {
        errorMessage = null
        isLoading = true

        // The store id is chosen by the language toggle. conversation.toList() copies the history,
        // so turns added later do not change this payload.
        val payload = BibleQueryPayload(
            if (usesChineseBible) "fileSearchStores/traditional-chinese-union-b-e0tqdafb1bc9" else "fileSearchStores/niv-bible-g930bmd7z0jd",
            questionText,
            answerOnlyFromBible,
            conversation.toList(),
            voiceBase64,
            voiceMime
        )

        viewModelScope.launch {
            try {
                val response = apiClient.send(payload)
                // Prefers the plain answer. If that is blank, it uses the formatted answer with
                // HTML tags stripped, and otherwise an empty string.
                val plainText = response.aiResponse?.takeIf { it.isNotBlank() }
                    ?: response.aiResponseFormatted?.takeIf { it.isNotBlank() }?.let(::stripHtmlTags)
                    ?: ""

                // A blank answer leaves the history, the question and the error untouched; finally
                // still clears isLoading.
                if (plainText.isBlank()) return@launch

                responseText = plainText
                if (questionText.trim().isNotEmpty()) {
                    conversation.add(ConversationEntry("user", questionText))
                } else if (!voiceBase64.isNullOrBlank()) {
                    conversation.add(ConversationEntry("user", "[Voice question]"))
                }
                conversation.add(
                    ConversationEntry(
                        role = "assistant",
                        content = response.aiResponse ?: plainText
                    )
                )
                // The input is cleared only after a successful answer, so a failed request keeps
                // the typed question.
                question = ""
            } catch (error: Throwable) {
                errorMessage = error.message ?: "Unexpected request failure."
            } finally {
                isLoading = false
            }
        }
    }

    private suspend fun startRecorderInternal() {
        withContext(Dispatchers.IO) {
            val app = getApplication<Application>()
            // The temp file is deleted after it is read, when the recorder fails to start, or in
            // onCleared.
            val outputFile = File.createTempFile("bible-", ".m4a", app.cacheDir)
            currentAudioFile = outputFile

            // Clears the previous recording's peak and baseline before the new polling job starts.
            resetLevelTracking()

            // The Context constructor exists from API 31; older devices use the deprecated
            // no-argument one.
            val newRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(app)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }

            try {
                // MediaRecorder requires this order: source, then format, then encoder and its
                // parameters, then output, prepare and start. This records 16 kHz mono AAC at 32
                // kbps.
                newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                newRecorder.setAudioSamplingRate(16_000)
                newRecorder.setAudioEncodingBitRate(32_000)
                newRecorder.setAudioChannels(1)
                newRecorder.setOutputFile(outputFile.absolutePath)
                newRecorder.prepare()
                newRecorder.start()
            } catch (error: Exception) {
                // A recorder that could not start is released and its empty temp file removed.
                newRecorder.release()
                outputFile.delete()
                throw error
            }

            // Assigned only after start succeeds; the polling loop runs only while this field is
            // non-null.
            recorder = newRecorder
            // Start time used both for the clip duration and for the baseline window.
            recordingStartMs = SystemClock.elapsedRealtime()
            startLevelMonitoring()
        }
    }

    private suspend fun stopRecorderInternal(): RecordedAudio? = withContext(Dispatchers.IO) {
        // Awaited, so the polling loop is done reading the recorder before it is released.
        levelJob?.cancelAndJoin()
        stopLevelMonitoring()
        // With no recorder there is nothing to stop or read.
        val activeRecorder = recorder ?: return@withContext null
        val file = currentAudioFile
        // For example, 2350 ms elapsed gives 2.35 seconds.
        val durationSeconds = (SystemClock.elapsedRealtime() - recordingStartMs) / 1000.0

        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured. In
            // that case the file is dropped, and finally still releases the recorder.
            activeRecorder.stop()
        } catch (_: RuntimeException) {
            file?.delete()
            recorder = null
            currentAudioFile = null
            return@withContext null
        } finally {
            activeRecorder.release()
            recorder = null
        }

        // The closing beep plays after the recorder is released, so it is not in the clip.
        playBeep()

        // Reads the whole clip into memory before the temp file is deleted.
        val bytes = file?.takeIf { it.exists() }?.readBytes()
        file?.delete()
        currentAudioFile = null

        if (bytes == null) return@withContext null

        // Copies the level results gathered by the polling job for this recording.
        RecordedAudio(bytes, "audio/m4a", durationSeconds, maxAveragePower, hasExceededSilenceThreshold)
    }

    private fun resetLevelTracking() {
        maxAveragePower = -160f
        hasExceededSilenceThreshold = false
        adaptiveSilenceThreshold = null
        baselineSamples.clear()
    }

    private fun startLevelMonitoring() {
        stopLevelMonitoring()
        levelJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive && recorder != null) {
                // maxAmplitude reports the peak since the previous call, so each poll sees roughly
                // the last 100 ms.
                val maxAmplitude = recorder?.maxAmplitude ?: 0
                val power = if (maxAmplitude > 0) {
                    // Converts the 16-bit peak to dBFS. For example, 3277 / 32767 ≈ 0.1, which
                    // gives -20 dBFS, and 328 gives about -40.
                    val normalizedAmplitude = (maxAmplitude / 32767f).coerceAtLeast(0.00001f)
                    (20 * log10(normalizedAmplitude)).coerceAtLeast(-160f)
                } else {
                    -160f
                }

                maxAveragePower = max(maxAveragePower, power)

                // The adaptive threshold is fixed once per recording, on the first poll after the
                // baseline window.
                if (adaptiveSilenceThreshold == null) {
                    val elapsed = SystemClock.elapsedRealtime() - recordingStartMs
                    if (elapsed <= baselineWindowMs) {
                        baselineSamples += power
                    } else if (baselineSamples.isNotEmpty()) {
                        val baselineAverage = baselineSamples.sum() / baselineSamples.size
                        adaptiveSilenceThreshold = (baselineAverage + baselineSilenceOffset)
                            .coerceIn(minAdaptiveSilenceThreshold, maxAdaptiveSilenceThreshold)
                    } else {
                        // Used when no readings fell inside the window.
                        adaptiveSilenceThreshold = silenceThreshold
                    }
                }

                val thresholdForDetection = adaptiveSilenceThreshold ?: silenceThreshold
                // The reading must be strictly above the threshold. Once this flag is true, it
                // stays true for the rest of the recording.
                if (power > thresholdForDetection) {
                    hasExceededSilenceThreshold = true
                }

                delay(100)
            }
        }
    }

    private fun stopLevelMonitoring() {
        levelJob?.cancel()
        levelJob = null
    }

    private fun playBeep() {
        // Uses the music stream at volume 50 of 100.
        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 50)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
        // The generator is released after 130 ms, so the 100 ms tone can finish first.
        viewModelScope.launch(Dispatchers.IO) {
            delay(130)
            toneGenerator.release()
        }
    }

    override fun onCleared() {
        stopLevelMonitoring()
        // Releases the recorder without stopping it and discards any unsent clip.
        recorder?.release()
        recorder = null
        currentAudioFile?.delete()
        currentAudioFile = null
        super.onCleared()
    }
}
