/*
 * Checks how a parsed research status derives its percent, activity and labels, then runs view
 * models and one screen against sessions and servers that fail. Four panel view models get a token
 * the server rejects, and each one's sign-out callback records its own name. A learning view model
 * starts research twice on a real session and shows which message it keeps. The fleet screen is
 * then rendered on its own against an address that cannot connect. Server, context, signIn,
 * launch, compose and waitOnMain come from AppTest, and signIn must run before launch or before an
 * API is built from the store.
 */
package cz.pelvimex.ai.modules

import androidx.activity.compose.setContent
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.parseAutonomousLearningStatus
import cz.pelvimex.ai.testing.AppTest
import cz.pelvimex.ai.ui.fleet.FleetScreen
import cz.pelvimex.ai.ui.fleet.FleetViewModel
import cz.pelvimex.ai.ui.learning.LearningViewModel
import cz.pelvimex.ai.ui.notifications.NotificationsViewModel
import cz.pelvimex.ai.ui.theme.HiroTheme
import cz.pelvimex.ai.ui.wellness.WellnessViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules the module panels rest on: research status, a gone session, a first load that fails. */
class ModuleRulesTest : AppTest() {

    /**
     * Each case can be written as a JSON literal; the counters are read both at top level and
     * under runtime.autonomous_research, as the cases below show.
     */
    private fun status(json: String) = parseAutonomousLearningStatus(JSONObject(json))

    @Test
    fun researchProgressAndActivityFollowTheServersCounters() {
        // Queries win over targets; the percent is floored and capped at 100.
        val both = status(
            """{"runtime":{"autonomous_research":{"progress_done_queries":3,"progress_total_queries":8,
               "progress_done_targets":1,"progress_total_targets":2}}}""",
        )
        // Worked number: 3 of 8 queries is 37.5%, floored to 37; the targets' 1 of 2 (50%) is
        // ignored because query counters are present.
        assertEquals(37, both.progressPercent)
        assertEquals(3 to 8, both.doneQueries to both.totalQueries)
        // With only target counters, the percent comes from them: 1 of 2 gives 50.
        assertEquals(50, status("""{"progress_done_targets":1,"progress_total_targets":2}""").progressPercent)
        // 9 of 8 done would come to 112 after flooring, so the cap brings it down to 100.
        assertEquals(100, status("""{"progress_done_queries":9,"progress_total_queries":8}""").progressPercent)
        // With no counters at all the percent is null, not 0.
        assertNull(status("{}").progressPercent)

        // A working stage is active whatever the scheduler says; an idle one only while the
        // scheduler runs or queries are outstanding.
        assertTrue(status("""{"current_stage":"searching","scheduler_status":"idle"}""").isActive)
        // "completed" is not a working stage, and with an idle scheduler and no counters the
        // status is inactive.
        assertFalse(status("""{"current_stage":"completed","scheduler_status":"idle"}""").isActive)
        assertTrue(status("""{"current_stage":"idle","scheduler_status":"running"}""").isActive)
        // An idle-like stage with 1 of 4 queries done stays active because queries are
        // outstanding, even with no scheduler status.
        assertTrue(status("""{"current_stage":"waiting","progress_done_queries":1,"progress_total_queries":4}""").isActive)
        assertFalse(status("{}").isActive)

        // Labels come from the research object first, the runtime after it.
        val labels = status(
            """{"runtime":{"current_activity_label":"Čtu zdroje",
               "autonomous_research":{"status_label":"Běží","current_stage":"reading","current_target":"PV"}}}""",
        )
        // stage, statusLabel and currentTarget come from the research object; activityLabel is set
        // only at runtime level here, so it is read from there.
        assertEquals(listOf("reading", "Běží", "Čtu zdroje", "PV"), listOf(labels.stage, labels.statusLabel, labels.activityLabel, labels.currentTarget))
    }

    @Test
    fun aGoneSessionSignsOutFromEachPanel() {
        // The server rejects this token, so every call answers as an expired session; each view
        // model gets its own callback that records which panel signed out.
        val api = MobileApi(server.origin) { "neplatny-token" }
        val gone = mutableListOf<String>()
        val fleet = FleetViewModel(api) { gone += "fleet" }.apply { load() }
        val wellness = WellnessViewModel(api) { gone += "wellness" }.apply { load() }
        val inbox = NotificationsViewModel(api) { gone += "notifications" }.apply { load() }
        val learning = LearningViewModel(api, context) { gone += "learning" }.apply { load() }
        // Waits until each of the four callbacks has fired once.
        waitOnMain { gone.size == 4 }
        val expired = "Relace vypršela — přihlaste se znovu"
        // Every panel shows the same expired-session text in place of its data.
        assertEquals(listOf(expired, expired, expired, expired), listOf(fleet.errorMessage, wellness.errorMessage, inbox.errorMessage, learning.errorMessage))
        // An action that hits the gone session signs out the same way.
        wellness.markMedicationTaken("med-vitd")
        // A write action, not only a load, reaches the same callback, taking the count from four
        // to five.
        waitOnMain { gone.size == 5 }
    }

    /** A second research run while one searches: the server's null message gives way to its status label. */
    @Test
    fun aNullMessageFromTheServerFallsBackToTheStatusLabel() {
        // Unlike the test above, the API is built from the signed-in store's origin and token, so
        // the session is valid.
        val store = signIn()
        val learning = LearningViewModel(MobileApi(store.apiOrigin) { store.sessionToken }, context) {}
        learning.runAutonomousResearch()
        // The first run's message is kept so the next wait can tell the second run's message apart
        // from it.
        waitOnMain { !learning.isActionRunning && learning.actionMessage != null }
        val first = learning.actionMessage
        learning.runAutonomousResearch()
        // The wait needs a message different from the first one; if the second run produced the
        // same text, it would time out.
        waitOnMain { !learning.isActionRunning && learning.actionMessage != first }
        assertEquals("Výzkum už běží", learning.actionMessage)
    }

    @Test
    fun fleetFirstLoadFailureReplacesTheListWithTheErrorAndARetry() {
        signIn()
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        launch()
        compose.waitForIdle()
        // Nothing is expected to listen on port 1 of the loopback address, so the screen's first
        // load cannot connect.
        val unreachable = MobileApi("http://127.0.0.1:1") { "token" }
        // The activity's content is replaced by the fleet screen alone, built on the unreachable
        // API, with callbacks that do nothing.
        scenario!!.onActivity { activity ->
            activity.setContent { HiroTheme { FleetScreen(api = unreachable, onUnauthorized = {}, onBack = {}) } }
        }
        waitForText("Server není dostupný")
        waitForText("Zkusit znovu")
        // After the failed first load the list's heading never appears, only the error and the
        // retry button.
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Edge servery")).fetchSemanticsNodes().isEmpty())
    }
}
