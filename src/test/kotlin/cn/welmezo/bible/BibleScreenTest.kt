package cn.welmezo.bible

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BibleScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun launchShowsTheScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        listOf("NIV Bible Study", "Answer only from Bible", "Chinese Bible", "Enter your question", "Push to Talk",
            "Submit", "Response", "Copy Response", "by sampleworks").forEach { rule.onNodeWithText(it).assertExists() }
    }
}
