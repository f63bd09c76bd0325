/*
 * Callback that flips usesChineseBible through updateUsesChineseBible instead of setting the
 * property directly.
 */
package cn.welmezo.bible

internal class ToggleUsesChineseBible(private val viewModel: BibleViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.updateUsesChineseBible(!viewModel.usesChineseBible)
    }
}
