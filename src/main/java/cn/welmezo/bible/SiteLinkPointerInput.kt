/*
 * Runs SiteLinkTapGesture again for every gesture, so each completed tap opens the site link, not
 * only the first.
 */
package cn.welmezo.bible

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.UriHandler

internal class SiteLinkPointerInput(private val uriHandler: UriHandler) {
    suspend fun PointerInputScope.detectTaps() {
        awaitEachGesture {
            with(SiteLinkTapGesture(uriHandler)) { detectTap() }
        }
    }
}
