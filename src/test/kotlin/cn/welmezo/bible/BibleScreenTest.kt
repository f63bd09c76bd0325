package cn.welmezo.bible

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BibleScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = StandInServer().also { System.setProperty("bible.api.url", it.url) }

    @After fun stopServer() = server.close()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun waitForText(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 5000)

    private fun ask(question: String) {
        rule.onNodeWithText("Enter your question").performTextInput(question)
        rule.onNodeWithText("Submit").performClick()
    }

    @Test
    fun launchShowsTheScreenAndFetchesAToken() {
        launch()
        listOf("NIV Bible Study", "Answer only from Bible", "Chinese Bible", "Enter your question", "Push to Talk",
            "Submit", "Response", "Copy Response", "by sampleworks").forEach { rule.onNodeWithText(it).assertExists() }
        rule.waitUntil(5000) { server.tokens.size == 1 }
    }

    @Test
    fun launchWithNoServerShowsTheError() {
        server.close()
        launch()
        waitForText("Connection refused")
    }

    @Test
    fun typedQuestionIsAnsweredAsPlainTextAndTheFieldClears() {
        launch()
        rule.onNodeWithText("Enter your question").performTextInput("   ")
        rule.onNodeWithText("Submit").assertIsNotEnabled()
        rule.onNodeWithText("   ").performTextClearance()
        ask("Who is Moses?")
        waitForText("Who is Moses?\n")
        rule.onNodeWithText("Answer from fileSearchStores/niv-bible-g930bmd7z0jd\n\n\u2022 Question: Who is Moses?\n" +
            "\u2022 Answer only from Bible: true\n\u2022 Earlier messages: 0\n").assertExists()
        rule.onNodeWithText("Enter your question").assertExists()
    }

    @Test
    fun followUpCarriesTheFirstQuestionAndAnswer() {
        launch()
        ask("Who is Moses?")
        waitForText("Earlier messages: 0")
        ask("Who was his brother?")
        waitForText("Earlier messages: 2")
        val history = server.lastQuery!!.conversation
        assertEquals(listOf("user", "assistant"), history.map { it.role })
        assertEquals("Who is Moses?", history[0].content)
        assertTrue(history[1].content.startsWith("Answer from"))
    }

    @Test
    fun refusedRequestShowsTheServersError() {
        launch()
        rule.waitUntil(5000) { server.tokens.size == 1 }
        server.tokens.clear()
        ask("Who is Moses?")
        waitForText("Invalid or missing security token.")
    }

    @Test
    fun stripHtmlTagsRules() {
        assertEquals("A\nB\n\n\u2022 C\n", stripHtmlTags("<p>A<BR/>B</p><li class=x>C</li>"))
        // Other tags go whole; only &nbsp; is decoded; a lone "<" stays; invisible marks go.
        assertEquals("x y &amp; a < b", stripHtmlTags("<pre>x</pre>&nbsp;y\u200B\uFEFF &amp; a < b"))
    }
}
