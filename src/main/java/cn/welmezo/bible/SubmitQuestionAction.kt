/*
 * No-argument submit callback that hides the soft keyboard when a controller exists and then asks
 * BibleViewModel to submit the question.
 */
package cn.welmezo.bible

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SubmitQuestionAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val viewModel: BibleViewModel,
) : () -> Unit {
    override fun invoke() {
        keyboardController?.hide()
        viewModel.submitText()
    }
}
