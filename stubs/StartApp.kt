// The start: plays Android's part. Starts the stand-in server, points the app at it, launches
// MainActivity under Robolectric, lets the start-up token fetch finish and saves the screen as
// target/screen.png. Run it with: mvn -B test -Dtest=StartApp
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import cn.welmezo.bible.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric runs main-looper work only on idle, unlike Android, so a hundred 10 ms pauses give
 * the token fetch about one second.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = StandInServer()
        System.setProperty("bible.api.url", server.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(100) { Thread.sleep(10); shadowOf(getMainLooper()).idle() }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png; tokens issued: ${server.tokens.size}")
        server.close()
    }
}
