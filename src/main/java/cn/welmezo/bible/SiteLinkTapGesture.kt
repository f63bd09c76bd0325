package cn.welmezo.bible

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.UriHandler

/**
 * Opens the site link once a press goes down and then lifts; a cancelled press opens nothing.
 */
internal class SiteLinkTapGesture(private val uriHandler: UriHandler) {
    suspend fun AwaitPointerEventScope.detectTap() {
        awaitFirstDown()
        if (waitForUpOrCancellation() != null) uriHandler.openUri("https://www.sample-site.example")
    }
}
