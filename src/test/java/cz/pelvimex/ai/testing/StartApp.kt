package cz.pelvimex.ai.testing

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README): runs MainActivity against the stand-in server, optionally signed in as
 * -Dstart.user and opened on -Dstart.link, clicks the texts in -Dstart.clicks (comma-separated),
 * then prints the texts on screen and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        System.getProperty("start.user")?.takeIf { it.isNotBlank() }?.let { signIn(it) }
        val scenario = launch(System.getProperty("start.link")?.takeIf { it.isNotBlank() })
        settle()
        System.getProperty("start.clicks").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            clickText(it, substring = true)
            settle()
        }
        println("---- on screen (stand-in at ${server.origin}) ----")
        screenTexts().forEach(::println)
        val png = File("target/start.png")
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("---- screenshot: ${png.absolutePath} ----")
    }

    /** Lets network loads and animations finish. */
    private fun settle() {
        repeat(20) {
            compose.waitForIdle()
            Thread.sleep(100)
        }
    }
}
