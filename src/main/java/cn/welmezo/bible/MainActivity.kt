/*
 * Shows `BibleScreen` full-screen in Compose and hands it a `BibleViewModel` scoped to this
 * activity, which survives configuration changes.
 */
package cn.welmezo.bible

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val viewModel by viewModels<BibleViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before `setContent` so the first composition already draws behind the system bars.
        enableEdgeToEdge()
        setContent {
            BibleScreen(viewModel = viewModel)
        }
    }
}
