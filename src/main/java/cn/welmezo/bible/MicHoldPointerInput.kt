/*
 * Turns MicHoldGesture into a PointerInputScope handler. awaitEachGesture repeats the gesture for
 * every press, each with a fresh MicHoldGesture that shares the same model, launcher and
 * permission state.
 */
package cn.welmezo.bible

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MicHoldPointerInput(
    private val viewModel: BibleViewModel,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val micPermissionGranted: MutableState<Boolean>,
) {
    suspend fun PointerInputScope.detectHoldToRecords() {
        awaitEachGesture {
            // The shared permission state is read at each press, so a grant between presses takes
            // effect on the next one.
            with(MicHoldGesture(viewModel, micPermissionLauncher, micPermissionGranted)) {
                detectHoldToRecord()
            }
        }
    }
}
