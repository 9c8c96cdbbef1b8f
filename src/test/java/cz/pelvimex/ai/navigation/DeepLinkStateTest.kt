/*
 * Tests DeepLinkState directly: deliver takes a link or null, and consume hands the pending target
 * over once, then returns null.
 */
package cz.pelvimex.ai.navigation

import android.net.Uri
import cz.pelvimex.ai.testing.HiroTestRunner
import cz.pelvimex.ai.ui.MainTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HiroTestRunner::class)
class DeepLinkStateTest {
    @Test
    fun linkHostChoosesTabAndPanelAndIsConsumedOnce() {
        // The host is matched regardless of case and opens the organizer under the Settings tab; a
        // thread_id of one encoded space counts as absent.
        DeepLinkState.deliver(Uri.parse("hiroai://Organizer?day=2026-12-24&thread_id=%20"))
        val target = DeepLinkState.consume()!!
        assertEquals(MainTab.Settings, target.tab)
        assertTrue(target.openOrganizer)
        assertEquals("2026-12-24", target.organizerDay)
        assertNull(target.threadId)
        // A second consume finds nothing pending.
        assertNull(DeepLinkState.consume())
    }

    @Test
    fun unknownOrEmptyLinksKeepThePendingTarget() {
        DeepLinkState.deliver(Uri.parse("hiroai://chat?thread_id=t1"))
        // An unknown host, and below it a null link, leave the earlier chat target pending.
        DeepLinkState.deliver(Uri.parse("hiroai://nowhere"))
        DeepLinkState.deliver(null)
        val target = DeepLinkState.consume()!!
        assertEquals(MainTab.Chat, target.tab)
        assertEquals("t1", target.threadId)
    }
}
