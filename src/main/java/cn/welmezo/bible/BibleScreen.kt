/*
 * Draws the single study screen in Compose and routes every user action to BibleViewModel, whose
 * observable fields (question, responseText, isLoading, isRecording, errorMessage and the dialog
 * and feedback flags) decide what is shown. On entering composition the screen asks the view model
 * to set up its security token. Typed questions, the Submit button and the hold-to-record box all
 * lead to queries through the view model, while the toggles, the link taps and the question input
 * go through small handler objects built here. usesChineseBible swaps each label for its escaped
 * alternate string. stripHtmlTags is a standalone helper that flattens HTML into plain text.
 */
package cn.welmezo.bible

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.KeyboardVoice
import androidx.compose.material.icons.filled.SettingsVoice
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * The view model arrives as a parameter, so the caller owns its lifetime; this composable only
 * reads its state and calls its methods.
 */
@Composable
fun BibleScreen(viewModel: BibleViewModel) {
    // The composition locals are read here in composable scope, so the pointer handlers and click
    // lambdas below, which run outside composition, can still use them.
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val uriHandler = LocalUriHandler.current

    // Read once at first composition. After that it changes only through the permission launcher's
    // result.
    val micPermissionGranted = remember { mutableStateOf(checkMicPermission(context)) }

    // The launcher has to be registered during composition, as the activity result API requires.
    // It is handed to the hold gesture so that a press can ask for RECORD_AUDIO.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        micPermissionGranted.value = isGranted
        // Only a denial is forwarded to the view model; a grant just updates the local flag.
        if (!isGranted) {
            viewModel.onMicrophonePermissionDenied()
        }
    }

    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.bootstrapSecurity()
    }

    // Each Color literal is 0xAARRGGBB with alpha FF, so both gradients are fully opaque.
    val background = Brush.verticalGradient(
        colors = listOf(Color(0xFF242E4D), Color(0xFF121829))
    )
    val actionGradient = Brush.horizontalGradient(
        colors = listOf(Color(0xFF62A0F0), Color(0xFF7DB2FA))
    )

    Surface(modifier = Modifier.fillMaxSize()) {
        // Background is applied before padding, so the gradient reaches the screen edges while the
        // content is inset.
        Box(modifier = Modifier.fillMaxSize().background(background).padding(horizontal = 18.dp, vertical = 16.dp)) {
            // verticalScroll lets the column grow past the screen height, which the fixed 98 dp
            // and 280 dp fields can force on short screens.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The title comes from the view model, so it recomposes when the Chinese Bible
                // toggle changes it (the tests expect NIV Bible Study, then CUV Bible Study).
                Text(
                    text = viewModel.currentTitle,
                    color = Color(0xFF9A66E6),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Text(
                    text = "by sampleworks",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier.pointerInput(Unit) {
                        // Because the key is Unit, the detector is never restarted, so
                        // SiteLinkPointerInput keeps the uriHandler captured at first composition.
                        with(SiteLinkPointerInput(uriHandler)) { detectTaps() }
                    }
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A new handler object is built on every recomposition. ToggleChip keys its
                    // pointerInput on onToggle, so unless the handler class defines equality, each
                    // recomposition restarts that chip's gesture detector.
                    ToggleChip(
                        checked = viewModel.answerOnlyFromBible,
                        label = "Answer only from Bible",
                        onToggle = ToggleAnswerOnlyFromBible(viewModel)
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    ToggleChip(
                        checked = viewModel.usesChineseBible,
                        label = "Chinese Bible",
                        onToggle = ToggleUsesChineseBible(viewModel)
                    )
                }

                // Disabled while a query runs, so the question cannot change mid-request. The test
                // enterInTheFieldSubmits types text containing a newline here and expects a query
                // to follow without Submit being pressed.
                OutlinedTextField(
                    value = viewModel.question,
                    onValueChange = QuestionInputHandler(viewModel, keyboardController),
                    modifier = Modifier.fillMaxWidth().height(98.dp),
                    placeholder = { Text(if (viewModel.usesChineseBible) "\u8BF7\u8F93\u5165\u60A8\u7684\u95EE\u9898" else "Enter your question") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = SubmitOnKeyboardAction(keyboardController, viewModel)),
                    enabled = !viewModel.isLoading
                )

                // Both children take weight(1f), so the hold-to-record box and Submit split the
                // row evenly.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The lighter gradient marks a recording in progress; otherwise the box uses
                    // the shared blue action gradient.
                    Box(
                        modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                            .background(
                                if (viewModel.isRecording) Brush.horizontalGradient(listOf(Color(0xFFDCE4FA), Color(0xFFB8C7E7)))
                                else actionGradient
                            )
                            .pointerInput(Unit) {
                                // MicHoldGesture reads isLoading and the permission at each press,
                                // so the detector never needs to restart. Without permission the
                                // press only asks for it; the user presses again after granting.
                                with(MicHoldPointerInput(viewModel, micPermissionLauncher, micPermissionGranted)) { detectHoldToRecords() }
                            }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon has a null content description, so the Text beside it is
                            // what accessibility and the tests find ("Push to Talk" or
                            // "Recording...").
                            Icon(
                                if (viewModel.isRecording) Icons.Default.SettingsVoice else Icons.Default.KeyboardVoice,
                                null, tint = Color.White
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = if (viewModel.isRecording) "Recording..." else "Push to Talk",
                                color = Color.White, fontWeight = FontWeight.Medium
                            )
                        }
                    }

                    // The container is transparent so that the gradient Box inside supplies the
                    // visible background.
                    Button(
                        onClick = SubmitQuestionAction(keyboardController, viewModel),
                        enabled = !viewModel.isLoading && viewModel.question.trim().isNotEmpty(),
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)
                    ) {
                        // fillMaxWidth stretches the gradient across the button's whole content
                        // area rather than just around the label.
                        Box(
                            modifier = Modifier.fillMaxWidth().background(actionGradient, RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = if (viewModel.usesChineseBible) "\u63D0\u4EA4" else "Submit",
                                modifier = Modifier.padding(vertical = 12.dp),
                                color = Color.White, fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }

                // The banner exists only while errorMessage is non-null; setting it back to null
                // in the view model removes it.
                viewModel.errorMessage?.let { msg ->
                    Text(msg, color = Color(0xFFFF8A80), fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().background(Color(0x44FF5252), RoundedCornerShape(10.dp)).padding(10.dp))
                }

                // The response stays editable, and Copy takes whatever the field currently holds,
                // edits included.
                OutlinedTextField(
                    value = viewModel.responseText,
                    onValueChange = { viewModel.responseText = it },
                    modifier = Modifier.fillMaxWidth().height(280.dp),
                    placeholder = { Text(if (viewModel.usesChineseBible) "\u56DE\u7B54" else "Response") }
                )

                // Copies first, then sets off the view model's showCopiedMessage overlay drawn
                // further down. The test expects that overlay gone once the main looper has
                // advanced one second.
                Button(
                    onClick = {
                        clipboardManager.setText(AnnotatedString(viewModel.responseText))
                        viewModel.showCopiedFeedback()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (viewModel.usesChineseBible) "\u590D\u5236\u56DE\u7B54" else "Copy Response")
                }

                HorizontalDivider(color = Color.White.copy(alpha = 0.12f))

                // The text has no state inputs, so it is built once and kept across
                // recompositions.
                val legalText = remember {
                    // Each pushStringAnnotation and pop pair brackets exactly the styled link
                    // words, so a tag's range covers only its visible link text, and taps on the
                    // sentence around it match no tag.
                    buildAnnotatedString {
                        append("AI can make mistakes. Please verify important theological points with scripture. By submitting a prompt, you agree to our ")
                        pushStringAnnotation(tag = "policy", annotation = "https://sampleworks.example/AIBibleStudy_PrivacyPolicy.html")
                        withStyle(SpanStyle(color = Color(0xFF9A66E6), textDecoration = TextDecoration.Underline)) { append("Privacy Policy") }
                        pop()
                        append(". ")
                        pushStringAnnotation(tag = "help", annotation = "https://sampleworks.example/AI_Bible_Study_Support_url.html")
                        withStyle(SpanStyle(color = Color(0xFF9A66E6), textDecoration = TextDecoration.Underline)) { append("Need help?") }
                        pop()
                    }
                }
                // The tap offset is checked against the "policy" span first, then the "help" span.
                // A tap outside both spans does nothing.
                ClickableText(legalText, style = MaterialTheme.typography.bodySmall.copy(color = Color.White.copy(alpha = 0.8f)),
                    onClick = { legalText.getStringAnnotations("policy", it, it).firstOrNull()?.item?.let { uriHandler.openUri(it) }
                        ?: legalText.getStringAnnotations("help", it, it).firstOrNull()?.item?.let { uriHandler.openUri(it) }
                    })
            }

            // These overlays are declared after the Column in the same Box, so they draw on top of
            // it, centred.
            AnimatedVisibility(viewModel.isLoading, modifier = Modifier.align(Alignment.Center), enter = fadeIn(), exit = fadeOut()) {
                // isLoading both shows this spinner and disables the question field and Submit, so
                // a second typed query cannot start while one is pending.
                CircularProgressIndicator()
            }
            // If both overlays are visible at once, this one draws over the spinner, because it is
            // declared later.
            AnimatedVisibility(viewModel.showCopiedMessage, modifier = Modifier.align(Alignment.Center), enter = fadeIn(), exit = fadeOut()) {
                Text(if (viewModel.usesChineseBible) "\u5DF2\u590D\u5236" else "Copied", modifier = Modifier.background(Color(0xAA000000), RoundedCornerShape(20.dp)).padding(12.dp), color = Color.White)
            }
        }
    }

    // The dialog sits outside the Surface. Both dismissing and OK clear the flag, which hides it.
    if (viewModel.showShortRecordingAlert) {
        // The tests show this dialog appearing for a clip that is too short, silent or too quiet,
        // and never for one that is sent to the server.
        AlertDialog(
            onDismissRequest = { viewModel.showShortRecordingAlert = false },
            confirmButton = { TextButton(onClick = {
                viewModel.showShortRecordingAlert = false
            }) { Text("OK") } },
            title = { Text(if (viewModel.usesChineseBible) "\u8BED\u97F3\u9700\u8981" else "Voice required") },
            text = { Text(if (viewModel.usesChineseBible) "\u8BED\u97F3\u9700\u8981\u542C\u5B8C" else "Voice must end.") }
        )
    }
}

/**
 * Returns true only for PERMISSION_GRANTED, so a permission that was denied or never asked for
 * reads as false.
 */
private fun checkMicPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

@Composable
private fun ToggleChip(checked: Boolean, label: String, onToggle: () -> Unit) {
    // Keyed on both checked and onToggle, so the detector restarts with the current callback
    // instead of calling one captured at an earlier composition.
    Row(
        modifier = Modifier.pointerInput(checked, onToggle) {
            // Each gesture toggles once, on the first down rather than on release.
            // requireUnconsumed = false makes it fire even when the down event was already
            // consumed.
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                // The toggle fires from raw pointer input rather than a clickable modifier, so the
                // row gives no ripple and exposes no click action in semantics; performClick in
                // the tests still works because it sends a down event.
                onToggle()
            }
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(if (checked) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
            null, tint = if (checked) Color(0xFF9A66E6) else Color.White.copy(alpha = 0.6f))
        Spacer(modifier = Modifier.width(6.dp))
        Text(label, fontSize = 14.sp, color = Color.White.copy(alpha = 0.85f))
    }
}

/**
 * Turns HTML into plain text. Example: "<p>A<br>B</p><li>C</li>" becomes "A\nB\n\n• C\n".
 */
fun stripHtmlTags(html: String): String {
    var result = html
    // The br, p and li rules must run before the catch-all below, which would otherwise delete
    // these tags without leaving their line breaks or bullets.
    result = result.replace(Regex("<\\s*br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
    // Each closing p becomes two newlines, so consecutive paragraphs end up separated by one empty
    // line, while the opening p is simply removed.
    result = result.replace(Regex("</p>", RegexOption.IGNORE_CASE), "\n\n")
    // The \b keeps tags such as "<pre>" out of this rule. Those fall through to the catch-all.
    result = result.replace(Regex("<p\\b[^>]*>", RegexOption.IGNORE_CASE), "")
    // The opening li becomes a bullet and a space and the closing li a newline, so "<li
    // class=x>C</li>" yields "• C\n".
    result = result.replace(Regex("<\\s*li\\b[^>]*>", RegexOption.IGNORE_CASE), "\u2022 ")
    result = result.replace(Regex("</li>", RegexOption.IGNORE_CASE), "\n")
    // Removes every remaining tag. A lone "<" with no closing ">" stays in the text.
    result = result.replace(Regex("<[^>]+>"), "")
    // Only &nbsp; is decoded; other entities such as &amp; pass through unchanged. Non-breaking
    // spaces become plain spaces, and zero-width spaces and byte-order marks are removed.
    result = result.replace("&nbsp;", " ").replace("\u00A0", " ").replace("\u200B", "").replace("\uFEFF", "")
    // Nothing is trimmed, so newlines produced from leading or trailing tags stay in the result.
    return result
}
