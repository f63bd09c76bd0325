/*
 * Keyboard action callback that hides the soft keyboard if a controller exists and then asks
 * BibleViewModel to submit. The scope argument is never used.
 */
package cn.welmezo.bible

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SubmitOnKeyboardAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val viewModel: BibleViewModel,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        keyboardController?.hide()
        viewModel.submitText()
    }
}
