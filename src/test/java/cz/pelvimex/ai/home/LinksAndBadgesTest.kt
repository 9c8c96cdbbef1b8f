package cz.pelvimex.ai.home

import android.content.Intent
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import cz.pelvimex.ai.MainActivity
import cz.pelvimex.ai.testing.AppTest
import java.time.LocalDate
import org.junit.Test

/** Jobs 8 and 9: hiroai:// links (cold start and while running) and the badges above every screen. */
class LinksAndBadgesTest : AppTest() {

    @Test
    fun tradingLinkOpensTradingWithTheBadgesAbove() {
        signIn("admin")
        launch("hiroai://trading")
        waitForText("Trading")
        waitForText("VPN vypnutá")
        // The focus description is cut before its dash.
        waitForText("Soustředění: Hluboká práce")
    }

    @Test
    fun organizerLinkOpensThatDay() {
        val day = LocalDate.now().plusDays(1).toString()
        signIn("jana")
        launch("hiroai://organizer?day=$day")
        waitForText("Vybraný den: $day")
        // Without focus, jana's badge is her active task.
        waitForText("Nákup na víkend")
    }

    @Test
    fun linkArrivingWhileRunningMovesTheShell() {
        signIn("jana")
        val scenario = launch()
        waitForText(", jana", substring = true)
        // What a notification tap delivers to the running activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("hiroai://studio"), context, MainActivity::class.java)
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        waitForText("Studio")
    }
}
