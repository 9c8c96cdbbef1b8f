package cz.pelvimex.ai.content

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.testing.AppTest
import cz.pelvimex.ai.ui.content.ContentEditorialViewModel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Job 25: Content from MainActivity against the stand-in. The stand-in is shared by the JVM's
 * tests, so each test works on drafts no other test touches (b1: d1-d2, variants: d3, b2: d4).
 */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ContentEditorialTest : AppTest() {

    private fun status(id: String) = apiFor().getContentInbox().drafts.first { it.id == id }.status

    /** Scrolls the screen's list (the only one with scroll-to-index) to a text, waiting for it. */
    private fun show(text: String, substring: Boolean = false) {
        compose.waitUntil(15_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
        }
    }

    private fun shown(text: String, substring: Boolean = false): Int =
        compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().size

    /**
     * Waits until the screen's last reload is done (its refresh button is back): a reload still
     * running would land after the next action's own and show older data.
     */
    private fun settled() = waitFor(15_000) {
        compose.onAllNodes(hasContentDescription("Obnovit") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the button labelled [label] on the card of [topic], once that card shows it. */
    private fun clickOnCard(topic: String, label: String) {
        show(topic)
        // The card's action row stands beside its topic.
        val button = hasText(label) and hasAnyAncestor(hasAnySibling(hasText(topic)))
        waitFor(15_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        settled()
        compose.onAllNodes(button).onFirst().apply { performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    @Test
    fun listsFiltersDecidesPublishesAndShowsAnalytics() {
        signIn()
        launch("hiroai://content")
        waitForText("Nedělní kváskový chléb")
        show("Servis před sezónou")

        // Brand filter: only the bakery's drafts and agents remain.
        show("Pekárna Kvásek")
        clickText("Pekárna Kvásek")
        show("Kurz pečení pro děti")
        compose.waitUntil(10_000) { shown("Servis před sezónou") == 0 }
        show("Facebook správce")

        // d1 is the first pending card, d2 the only one left to reject.
        clickOnCard("Nedělní kváskový chléb", "Schválit")
        show("Draft schválen")
        compose.waitUntil(10_000) { status("d1") == "approved" }
        clickOnCard("Kurz pečení pro děti", "Zamítnout")
        show("Draft zamítnut")
        assertEquals("rejected", status("d2"))

        // d1 is now the first approved card: a dry run leaves it approved, live publishes it.
        clickOnCard("Nedělní kváskový chléb", "Zkušebně")
        show("Zkušebně: prošlo by „Nedělní kváskový chléb“", substring = true)
        assertEquals("approved", status("d1"))
        clickOnCard("Nedělní kváskový chléb", "Publikovat")
        show("Publikováno „Nedělní kváskový chléb“ na instagram", substring = true)
        assertEquals("published", status("d1"))
        show("instagram · published", substring = true)

        // Analytics: the seed rows, then a refresh that adds the newly published draft.
        show("Všechny značky")
        clickText("Všechny značky")
        show("facebook · Vyjížďka na Sněžku · score", substring = true)
        show("Reload")
        settled()
        clickText("Reload")
        show("Analytika obnovena", substring = true)
        show("instagram · Nedělní kváskový chléb · score", substring = true)
    }

    @Test
    fun variantsWinnerAndRepostsFollowTheServer() {
        signIn()
        launch("hiroai://content")
        clickText("Pekárna Kvásek")
        clickOnCard("Jarní koláče", "A/B varianty")
        show("A/B varianty vytvořeny")
        show("Tvarohové a makové koláče jsou zpět. (varianta B)")
        // Reposts need a winner: the server refuses and its reason is shown.
        clickOnCard("Jarní koláče", "Repost vítěze")
        show("Nejdřív vyberte vítěze")
        clickOnCard("Jarní koláče", "Vybrat vítěze")
        show("Vítězem je varianta A")
        show("instagram · approved · A · vítěz")
        clickOnCard("Jarní koláče", "Repost vítěze")
        show("Naplánovány 2 reposty vítěze „Jarní koláče“")
        clickOnCard("Jarní koláče", "Do pilířů")
        show("„Jarní koláče“ přidán do pilířů značky Pekárna Kvásek")
    }

    /** A draft decided meanwhile on another device: the server's refusal is shown, not a success. */
    @Test
    fun decisionRefusedByServerShowsItsReason() {
        signIn()
        launch("hiroai://content")
        clickText("Cyklo Vrchy")
        show("Servis před sezónou")
        apiFor().decideContentDraft("d4", "approve")
        clickOnCard("Servis před sezónou", "Schválit")
        show("Draft už není ke schválení (approved)")
        assertEquals(0, shown("Draft schválen"))
    }

    /** A brand chosen while the previous one still loads keeps its drafts when that slower load returns. */
    @Test
    fun slowerLoadOfThePreviousBrandGivesWay() {
        val store = signIn()
        val vm = ContentEditorialViewModel(MobileApi(store.apiOrigin) { store.sessionToken }) {}
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        server.beforeAnswer = {
            if (it == "GET /mobile/content/inbox?brand_id=b1") {
                held.countDown()
                release.await(30, TimeUnit.SECONDS)
            }
        }
        vm.selectBrand("b1")
        waitOnMain { held.count == 0L }
        vm.selectBrand("b2")
        waitOnMain { !vm.isLoading && vm.drafts.isNotEmpty() }
        release.countDown()
        waitOnMain { vm.viewModelScope.coroutineContext.job.children.all { it.isCompleted } }
        assertEquals(listOf("d4", "d5"), vm.drafts.map { it.id })
    }
}
