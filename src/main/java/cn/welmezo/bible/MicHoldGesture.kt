/*
 * Runs one hold-to-record press on the microphone control. If BibleViewModel is not loading, the
 * press starts recording, or launches the RECORD_AUDIO request when permission is missing. Release
 * or cancel then calls stopRecording.
 */
package cn.welmezo.bible

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal class MicHoldGesture(
    private val viewModel: BibleViewModel,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val micPermissionGranted: MutableState<Boolean>,
) {
    // Records while the pointer is held down and stops on release or cancel.
    suspend fun AwaitPointerEventScope.detectHoldToRecord() {
        // Passing requireUnconsumed = false lets the press begin even if another handler already
        // consumed the down event.
        awaitFirstDown(requireUnconsumed = false)
        if (!viewModel.isLoading) {
            if (micPermissionGranted.value) {
                viewModel.startRecording()
            } else {
                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        waitForUpOrCancellation()
        // This runs after every press, including presses that never started recording.
        viewModel.stopRecording()
    }
}
