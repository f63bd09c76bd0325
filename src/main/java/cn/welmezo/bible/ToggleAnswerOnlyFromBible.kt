/*
 * Callback that flips the answerOnlyFromBible flag on BibleViewModel by direct assignment.
 */
package cn.welmezo.bible

internal class ToggleAnswerOnlyFromBible(private val viewModel: BibleViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.answerOnlyFromBible = !viewModel.answerOnlyFromBible
    }
}
