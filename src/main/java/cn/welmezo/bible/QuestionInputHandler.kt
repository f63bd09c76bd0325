/*
 * Text-change callback for the question field in which a newline means submit, so the text is
 * flattened and sent instead of keeping line breaks.
 */
package cn.welmezo.bible

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class QuestionInputHandler(
    private val viewModel: BibleViewModel,
    private val keyboardController: SoftwareKeyboardController?,
) : (String) -> Unit {
    override fun invoke(incoming: String) {
        if (incoming.contains('\n')) {
            // For example, "who is\nMoses\n" becomes "who is Moses".
            viewModel.question = incoming.replace("\n", " ").trim()
            keyboardController?.hide()
            viewModel.submitText()
        } else {
            viewModel.question = incoming
        }
    }
}
