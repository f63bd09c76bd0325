/*
 * Robolectric UI tests that drive the real MainActivity against a StandInServer, whose URL reaches
 * the client through bible.api.url, and against the Microphone shadow, which is fed a WAV through
 * microphone.wav. Each test launches the activity, acts on the screen by its visible text, and
 * then checks what the server received (tokens, lastQuery) or what the screen shows. The server is
 * created with the test instance, so its URL is set before any launch. @After closes it and clears
 * the WAV property so that no test leaks into the next.
 */
package cn.welmezo.bible

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper.getMainLooper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import stubs.StandInServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BibleScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh server with no
     * tokens and no lastQuery.
     */
    private val server = StandInServer().also { System.setProperty("bible.api.url", it.url) }

    @After fun stopServer() {
        server.close()
        System.clearProperty("microphone.wav")
    }

    // The factory keeps the first test's Application in a static field, and with it that test's files.
    private fun launch(): ActivityScenario<MainActivity> {
        // Clearing the cached factory makes the next view model get this test's Application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Matches on a substring because answers hold the searched text among other lines; the wait
     * fails after 5 s.
     */
    private fun waitForText(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 5000)

    /** Has the microphone stand-in hear 2 s of a 16 kHz square wave of the given amplitude. */
    private fun hearWav(amplitude: Int) {
        // 32 000 samples at 16 kHz last 2 s. The header is standard mono PCM: format 1, one
        // channel, byte rate 32 000 (16 000 samples of 2 bytes), block align 2 and 16 bits per
        // sample.
        val count = 32_000
        val wav = ByteBuffer.allocate(44 + 2 * count).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + 2 * count).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(2 * count)
        // Alternating +amplitude and -amplitude on every sample gives a square wave whose peak is
        // exactly amplitude, which is what the Microphone shadow's getMaxAmplitude reports.
        repeat(count) { wav.putShort((if (it % 2 == 0) amplitude else -amplitude).toShort()) }
        // Writes a new temp file on each call. The shadow reads the property at start(), so it
        // must be set before the press.
        System.setProperty("microphone.wav", File.createTempFile("voice", ".wav").apply { writeBytes(wav.array()) }.path)
    }

    private fun holdPushToTalk(scenario: ActivityScenario<MainActivity>, ms: Long) {
        lateinit var viewModel: BibleViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[BibleViewModel::class.java] }
        // The view model's private recorder field is read reflectively to learn when the
        // MediaRecorder exists.
        val recorder = BibleViewModel::class.java.getDeclaredField("recorder").apply { isAccessible = true }
        rule.onNodeWithText("Push to Talk").performTouchInput { down(center) }
        val looper = shadowOf(getMainLooper())
        looper.idleFor(Duration.ofMillis(150)) // the beep, then the microphone opens
        // The hold time only starts counting once the recorder exists, so ms measures the
        // recording itself and not the startup.
        rule.waitUntil(5000) { recorder.get(viewModel) != null }
        // Advancing the paused main looper also advances SystemClock, which the shadow uses to
        // decide how many samples have been heard.
        looper.idleFor(Duration.ofMillis(ms))
        Thread.sleep(300) // the view model polls the level
        // The release goes to the node now labelled Recording..., which is the same box, because
        // its text changed while it was held.
        rule.onNodeWithText("Recording...").performTouchInput { up() }
    }

    private fun grantMicrophone() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /**
     * Index 0 is the question field and index 1 the response field, following their order in the
     * composition.
     */
    private fun questionField() = rule.onAllNodes(hasSetTextAction())[0]

    private fun ask(question: String) {
        questionField().performTextInput(question)
        rule.onNodeWithText("Submit").performClick()
    }

    @Test
    fun launchShowsTheScreenAndFetchesAToken() {
        launch()
        listOf("NIV Bible Study", "Answer only from Bible", "Chinese Bible", "Enter your question", "Push to Talk",
            "Submit", "Response", "Copy Response", "by sampleworks").forEach { rule.onNodeWithText(it).assertExists() }
        // Launching fetches exactly one token.
        rule.waitUntil(5000) { server.tokens.size == 1 }
    }

    @Test
    fun launchWithNoServerShowsTheError() {
        // Closing the server first makes the token fetch fail, and the screen shows the connection
        // error.
        server.close()
        launch()
        waitForText("Connection refused")
    }

    @Test
    fun typedQuestionIsAnsweredAsPlainTextAndTheFieldClears() {
        launch()
        // Whitespace alone keeps Submit disabled, because the screen trims the question before
        // checking that it is not empty.
        rule.onNodeWithText("Enter your question").performTextInput("   ")
        rule.onNodeWithText("Submit").assertIsNotEnabled()
        rule.onNodeWithText("   ").performTextClearance()
        ask("Who is Moses?")
        waitForText("Who is Moses?\n")
        rule.onNodeWithText("Answer from fileSearchStores/niv-bible-g930bmd7z0jd\n\n\u2022 Question: Who is Moses?\n" +
            "\u2022 Answer only from Bible: true\n\u2022 Earlier messages: 0\n").assertExists()
        // The question field is empty again after an answer, so its placeholder shows.
        rule.onNodeWithText("Enter your question").assertExists()
    }

    @Test
    fun followUpCarriesTheFirstQuestionAndAnswer() {
        launch()
        ask("Who is Moses?")
        waitForText("Earlier messages: 0")
        ask("Who was his brother?")
        waitForText("Earlier messages: 2")
        // The second query carries the first exchange as two history messages, user then
        // assistant.
        val history = server.lastQuery!!.conversation
        assertEquals(listOf("user", "assistant"), history.map { it.role })
        assertEquals("Who is Moses?", history[0].content)
        assertTrue(history[1].content.startsWith("Answer from"))
    }

    @Test
    fun refusedRequestShowsTheServersError() {
        launch()
        rule.waitUntil(5000) { server.tokens.size == 1 }
        // Clearing the server's tokens leaves the client's cached token unknown to the server. The
        // client does not fetch again, so the query is refused with the server's error text.
        server.tokens.clear()
        ask("Who is Moses?")
        waitForText("Invalid or missing security token.")
    }

    @Test
    fun enterInTheFieldSubmits() {
        launch()
        questionField().performTextInput("Who\nis Moses? ")
        waitForText("Question: Who is Moses?\n")
    }

    @Test
    fun togglesChangeWhatIsSentAndTheChineseChoiceIsRemembered() {
        launch()
        rule.onNodeWithText("Answer only from Bible").performClick()
        rule.onNodeWithText("Chinese Bible").performClick()
        listOf("CUV Bible Study", "\u63D0\u4EA4", "\u56DE\u7B54", "\u590D\u5236\u56DE\u7B54").forEach { rule.onNodeWithText(it).assertExists() }
        questionField().performTextInput("Who is Moses?")
        questionField().performImeAction()
        waitForText("Answer only from Bible: false")
        // Turning on the Chinese toggle changes the store named in the query.
        assertEquals("fileSearchStores/traditional-chinese-union-b-e0tqdafb1bc9", server.lastQuery!!.storeID)
        launch() // a second MainActivity, with a view model of its own, beside the first
        // Both activities show the Chinese title, so the choice persists beyond a single view
        // model.
        rule.onAllNodesWithText("CUV Bible Study").assertCountEquals(2)
    }

    @Test
    fun copyTakesTheEditedResponseAndShowsCopied() {
        launch()
        // Sets the response field's text directly, without running any query.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Edited answer")
        rule.onNodeWithText("Copy Response").performClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals("Edited answer", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        rule.onNodeWithText("Copied").assertExists()
        // After the main looper advances one second, the Copied overlay is expected to be gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000))
        rule.waitUntilDoesNotExist(hasText("Copied"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // for real text layout
    fun linksOpenTheirPages() {
        launch()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        rule.onNodeWithText("by sampleworks").performClick()
        assertEquals("https://www.sample-site.example", app.nextStartedActivity.dataString)
        // A press dragged off the link is cancelled, not a tap.
        rule.onNodeWithText("by sampleworks").performTouchInput { down(center); moveTo(center.copy(y = -2f * height)); up() }
        assertNull(app.nextStartedActivity)
        val legal = rule.onNodeWithText("Privacy Policy", substring = true)
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult provides the laid-out text, so that character offsets can be turned
        // into on-screen boxes; this needs the native graphics mode.
        legal.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        for ((link, url) in listOf("Privacy Policy" to "AIBibleStudy_PrivacyPolicy", "Need help?" to "AI_Bible_Study_Support_url")) {
            // Clicking the centre of the box around a link's first character lands inside that
            // link's annotation range.
            val box = layouts[0].getBoundingBox(layouts[0].layoutInput.text.indexOf(link))
            legal.performTouchInput { click(box.center) }
            assertEquals("https://sampleworks.example/$url.html", app.nextStartedActivity.dataString)
        }
    }

    @Test
    fun heldVoiceQuestionIsSentAndAnswered() {
        grantMicrophone()
        hearWav(20_000)
        // Holding for 1200 ms at amplitude 20 000 passes the view model's checks, unlike every
        // case in shortSilentOrQuietClipAsksForVoice.
        holdPushToTalk(launch(), 1200)
        waitForText("Voice question: ")
        // A voice query sends an empty question and the recording as audio/m4a.
        assertEquals("" to "audio/m4a", server.lastQuery!!.question to server.lastQuery!!.voiceMime)
        ask("Who was his brother?")
        waitForText("Earlier messages: 2")
        // In the history, a voice turn is stored as the placeholder text rather than as a
        // transcript.
        assertEquals("[Voice question]", server.lastQuery!!.conversation[0].content)
    }

    @Test
    fun shortSilentOrQuietClipAsksForVoice() {
        grantMicrophone()
        val scenario = launch()
        // Each pair is rejected: loud but held only 500 ms, silent for 1200 ms, and amplitude 100
        // for 1200 ms.
        for ((amplitude, ms) in listOf(20_000 to 500L, 0 to 1200L, 100 to 1200L)) {
            hearWav(amplitude)
            holdPushToTalk(scenario, ms)
            waitForText("Voice required")
            rule.onNodeWithText("OK").performClick()
            rule.onNodeWithText("Voice required").assertDoesNotExist()
        }
        // None of the rejected clips reaches the server.
        assertNull(server.lastQuery)
    }

    @Test
    fun pressWithoutPermissionAsksAndADenialIsShown() {
        lateinit var activity: MainActivity
        launch().onActivity { activity = it }
        // Without grantMicrophone, the press launches the permission request, which the next lines
        // answer as a denial.
        rule.onNodeWithText("Push to Talk").performTouchInput { down(center); up() }
        val request = shadowOf(activity).nextStartedActivityForResult
        // receiveResult delivers the denial through the extras that the RequestPermission contract
        // reads.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.RECORD_AUDIO))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
        waitForText("Microphone permission is required to record.")
    }

    @Test
    fun stripHtmlTagsRules() {
        assertEquals("A\nB\n\n\u2022 C\n", stripHtmlTags("<p>A<BR/>B</p><li class=x>C</li>"))
        // Other tags go whole; only &nbsp; is decoded; a lone "<" stays; invisible marks go.
        assertEquals("x y &amp; a < b", stripHtmlTags("<pre>x</pre>&nbsp;y\u200B\uFEFF &amp; a < b"))
    }
}
