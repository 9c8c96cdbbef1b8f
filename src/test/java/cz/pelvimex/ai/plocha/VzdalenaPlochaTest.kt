/*
 * Tests the remote-desktop flow against a test server that records each session's state, whether
 * it answered, and the commands the app sent. sessions() polls that record, and waitSession()
 * repeats the poll until a running session meets a condition, then returns it. The main test finds
 * the video renderer on screen and works out where a tap falls inside the fitted 16:9 picture. It
 * then checks that the click arrives at the PC as fractions of the picture's width and height.
 */
package cz.pelvimex.ai.plocha

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import cz.pelvimex.ai.testing.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.webrtc.SurfaceViewRenderer

@Config(qualifiers = "w411dp-h891dp-xhdpi")
class VzdalenaPlochaTest : AppTest() {

    /** The stand-in PC's view of this user's sessions (state, answer, recorded commands). */
    private val api by lazy { apiFor() }

    private fun sessions(): List<JSONObject> {
        // Each call makes a new request, and the list holds every session of this user, including
        // ended ones, as the final check on "konec" relies on.
        val a = api.getJson(api.url("plocha/povely")).getJSONArray("sezeni")
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    private fun waitSession(what: String, condition: (JSONObject) -> Boolean): JSONObject {
        var found: JSONObject? = null
        compose.waitUntil(15_000) {
            // Only sessions in state "bezi" count, and the match from the last poll is kept in
            // found so it can be returned once the wait stops.
            found = sessions().firstOrNull { it.optString("stav") == "bezi" && condition(it) }
            found != null
        }
        // The label becomes the failure message if no match was kept.
        return requireNotNull(found) { what }
    }

    /** Job 31: list the PCs, connect, click where tapped, type, disconnect. */
    @Test
    fun connectsClicksAtTappedPointTypesAndDisconnects() {
        signIn()
        val scenario = launch("hiroai://settings")
        clickText("Online tabule")
        clickText("Pracovna (Windows)")
        val id = waitSession("answered session") { it.optBoolean("odpoved") }.getString("sezeni")

        // The renderer fills the video box; the 16:9 picture is fitted into it, centred.
        var box = IntArray(4)
        // The renderer may not be laid out yet, so the loop retries until it has a nonzero width.
        // It records the renderer's offset from the Compose root because touch input is given in
        // the root's coordinates.
        waitFor(10_000) {
            scenario.onActivity { activity ->
                val renderer = findRenderer(activity.window.decorView)?.takeIf { it.width > 0 } ?: return@onActivity
                val compose = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
                val r = IntArray(2).also { renderer.getLocationInWindow(it) }
                val c = IntArray(2).also { compose.getLocationInWindow(it) }
                box = intArrayOf(r[0] - c[0], r[1] - c[1], renderer.width, renderer.height)
            }
            box[2] > 0
        }
        val (left, top, w, h) = box
        // Example: in a 400×400 box, pw = min(400, 711.1) = 400 and ph = 225, so the picture
        // starts 87.5 px down. The tap then lands at x = 100 and y = 87.5 + 168.75 = 256.25, a
        // quarter across and three quarters down the picture.
        val pw = minOf(w.toFloat(), h * 16f / 9f)
        val ph = pw * 9f / 16f
        val tap = Offset(left + (w - pw) / 2 + pw * 0.25f, top + (h - ph) / 2 + ph * 0.75f)
        // The screen drops taps until the video has reported the size the offer announced, so the
        // tap repeats until a click reaches the PC.
        var klik: JSONObject? = null
        waitFor(15_000) {
            compose.onRoot().performTouchInput { click(tap) }
            // Only the session's first recorded command is read, and optJSONObject(0) gives null
            // until one exists, which keeps the loop going.
            klik = sessions().first { it.getString("sezeni") == id }.getJSONArray("povely").optJSONObject(0)
            klik != null
        }
        assertEquals("levé", klik!!.getString("tlacitko"))
        // The 0.25 and 0.75 fractions come from the tap chosen above, within 0.01.
        assertEquals(0.25, klik!!.getDouble("x"), 0.01)
        assertEquals(0.75, klik!!.getDouble("y"), 0.01)

        compose.onNode(hasSetTextAction()).performTextInput("ahoj PC")
        clickText("Poslat")
        // The typed text is searched for anywhere in the session's serialized command list, not in
        // a particular field.
        waitSession("text") { s -> s.getJSONArray("povely").toString().contains("ahoj PC") }

        clickText("Odpojit")
        waitForText("Pracovna (Windows)")
        // Disconnecting must end the same session on the server, not just return to the PC list.
        compose.waitUntil(10_000) { sessions().first { it.getString("sezeni") == id }.getString("stav") == "konec" }
    }

    /** A computer that refuses the session: its reason reaches the screen. */
    @Test
    fun refusedConnectionShowsTheReason() {
        signIn()
        launch("hiroai://settings")
        clickText("Online tabule")
        clickText("Chata (vypnutý)")
        waitForText("Chata (vypnutý) je vypnutý")
    }

    /**
     * Searches the view tree depth-first and returns the first SurfaceViewRenderer it finds, or
     * null when the tree has none.
     */
    private fun findRenderer(view: View): SurfaceViewRenderer? = when (view) {
        is SurfaceViewRenderer -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRenderer(view.getChildAt(it)) }
        else -> null
    }
}
