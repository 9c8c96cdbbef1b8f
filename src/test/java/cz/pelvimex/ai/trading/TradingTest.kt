package cz.pelvimex.ai.trading

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.testing.AppTest
import cz.pelvimex.ai.ui.trading.TradingViewModel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 39: the Trading tab from MainActivity against the stand-in's bars, ticks and signal. */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TradingTest : AppTest() {

    /**
     * A fresh SessionStore on each call, so assertions read the persisted settings.
     */
    private fun store() = SessionStore(context)

    private fun openTrading() {
        signIn()
        launch("hiroai://trading")
        // Waits for the default header, XAUUSD on M5.
        waitForText("XAUUSD · M5")
    }

    /** The screen's own tab (the shell's bottom bar has a "Více" too). */
    private fun tab(label: String) {
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitForIdle()
    }

    /** Scrolls the tab's list (the only one with scroll-to-index) to a text, waiting for it. */
    private fun show(text: String, substring: Boolean = false) {
        // Retried for up to 15 s, because the item may not be loaded yet and performScrollToNode
        // throws when no node matches.
        compose.waitUntil(15_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
        }
    }

    /**
     * Counts matches in the unmerged tree; zero means the text is not on screen.
     */
    private fun shown(text: String, substring: Boolean = false): Int =
        compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().size

    /**
     * Toggleables in screen order. The assertions read index 0 as notify on publish, 1 as alarm on
     * signal change and 2 as live polling.
     */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    /**
     * Only notifications whose title starts with "Trading · " count.
     */
    private fun alarms(): List<Notification> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.extras.getString(Notification.EXTRA_TITLE).orEmpty().startsWith("Trading · ") }

    @Test
    fun chartWithOverlaysLiveBadgePriceSignalAndPredictions() {
        openTrading()
        waitForText("SMA 20")
        // The live badge turns LIVE with the first tick; the price is the stand-in's gold quote.
        waitForText("LIVE")
        // Waits for a price of the form 29xx.xx.
        compose.waitUntil(5_000) {
            compose.onAllNodes(SemanticsMatcher("price") { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("""29\d\d\.\d\d""").matches(it.text) }
            }).fetchSemanticsNodes().isNotEmpty()
        }
        // The loading text is gone once the series has arrived.
        assertEquals(0, shown("Načítám cenovou sérii…"))

        clickText("EMA 12")
        clickText("SMA 20")
        // EMA 12 went from off to on and SMA 20 from on to off, and both were saved at once.
        assertTrue(store().tradingShowEma12)
        assertFalse(store().tradingShowSma20)
        clickText("Bollinger")
        assertTrue(store().tradingShowBb)

        tab("Signál")
        waitForText("Aktuální signál")
        waitForText("SMA20 cross")
        show("BUY XAUUSD")
        show("SELL XAUUSD")
        // Predictions for other symbols are not listed.
        assertEquals(0, shown("BUY EURUSD"))
        // A tap opens a prediction's body.
        compose.onAllNodes(hasText("BUY XAUUSD")).onFirst().performClick()
        show("Odraz od podpory 2905, cíl 2918.")
    }

    @Test
    fun switchingSymbolAndTimeframeReloadsAndIsRemembered() {
        openTrading()
        clickText("EURUSD")
        waitForText("EURUSD · M5")
        tab("Signál")
        show("BUY EURUSD")
        // After the switch, XAUUSD predictions are no longer shown.
        assertEquals(0, shown("BUY XAUUSD"))
        clickText("M15")
        waitForText("EURUSD · M15")
        // The stand-in has no EURUSD M15 bars and says so in place of the chart.
        tab("Graf")
        waitForText("Pro EURUSD M15 nemá server data.")
        // Symbol and timeframe persist, so the relaunch below opens on them.
        assertEquals("EURUSD", store().tradingSymbol)
        assertEquals("M15", store().tradingTimeframe)

        scenario!!.close()
        launch("hiroai://trading")
        waitForText("EURUSD · M15")
    }

    @Test
    fun publishShowsServerMessageAndTheSignalJoinsTheList() {
        openTrading()
        tab("Signál")
        clickText("Publikovat signál")
        // Notify on publish starts on, so the server's message mentions the notification.
        waitForText("XAUUSD M5 publikován s notifikací", substring = true)
        show("XAUUSD (publikováno)", substring = true)
    }

    @Test
    fun botTabShowsBotGateHubAndStrategies() {
        openTrading()
        tab("Bot")
        waitForText("zapnutý · relace běží · demo")
        show("obchod povolen · OK · skóre 74 · MTF UP")
        show("MT5 demo účet připojen")
        show("Doporučená strategie: Breakout London")
        show("Mean reversion")
        show("Trend H1")
    }

    /** The switches persist; notify off reaches the server, live polling off pauses the badge. */
    @Test
    fun settingsSwitchesPersistAndTakeEffect() {
        openTrading()
        tab("Více")
        waitForText("Alarm při změně signálu")
        // Notify starts on and the alarm off; the three clicks then flip notify, alarm and live
        // polling.
        switch(0).assertIsOn()
        switch(1).assertIsOff()
        switch(0).performClick()
        switch(1).performClick()
        switch(2).performClick()
        compose.waitForIdle()
        assertFalse(store().tradingNotifyOnPublish)
        assertTrue(store().tradingAlarmOnSignalChange)
        assertFalse(store().tradingLivePollEnabled)
        // With live polling off the badge reads PAUZA.
        waitForText("PAUZA")

        tab("Signál")
        clickText("Publikovat signál")
        waitForText("XAUUSD M5 publikován", substring = true)
        // With notify off the publish message has no notification part.
        assertEquals(0, shown("s notifikací", substring = true))

        scenario!!.close()
        launch("hiroai://trading")
        waitForText("XAUUSD · M5")
        tab("Více")
        waitForText("Alarm při změně signálu")
        // After a relaunch all three switches keep their new states.
        switch(0).assertIsOff()
        switch(1).assertIsOn()
        switch(2).assertIsOff()
    }

    /** Chart, predictions and pulse still on their way for XAUUSD don't land once EURUSD is chosen. */
    @Test
    fun answersForTheLeftSymbolAreDropped() {
        // No screen: the view model gets its API client and session store directly.
        val vm = TradingViewModel(apiFor(), signIn(), context) {}
        val release = CountDownLatch(1)
        val held = AtomicInteger()
        // Runs on the server before each answer. XAUUSD prediction and pulse requests are counted
        // and held until release, at most 30 s.
        server.beforeAnswer = {
            if ((it.contains("/predictions?") || it.contains("/pulse?")) && it.contains("XAUUSD")) {
                held.incrementAndGet()
                release.await(30, TimeUnit.SECONDS)
            }
        }
        vm.load()
        // The first held request comes from load, the second from refreshPulse.
        waitOnMain { held.get() == 1 }
        vm.refreshPulse()
        waitOnMain { held.get() == 2 }
        vm.changeSymbol("EURUSD")
        // EURUSD status and predictions must arrive while both XAUUSD answers are still held.
        waitOnMain { vm.botStatus?.symbol == "EURUSD" && vm.feed?.predictions.orEmpty().any { "EURUSD" in it.title } }

        release.countDown()
        // Once released, the held answers arrive. Waiting until every child of the view model's
        // scope completes means they were handled before the asserts.
        waitOnMain { vm.viewModelScope.coroutineContext.job.children.all { it.isCompleted } }
        assertEquals("EURUSD", vm.botStatus?.symbol)
        assertTrue(vm.feed!!.predictions.none { "XAUUSD" in it.title })
    }

    /**
     * The pulse alarms on a real side change only with the alarm on: eight ticks take the stand-in's
     * price once around its SMA20, through BUY and SELL.
     */
    @Test
    fun pulseAlarmsOnSideChangeOnlyWhenEnabled() {
        val store = signIn()
        val vm = TradingViewModel(apiFor(), store, context) {}
        // One request through the view model, done once its answer has replaced [state].
        fun step(state: () -> Any?, call: () -> Unit) {
            // Compared by identity: the step is done once the property holds a new object.
            val before = state()
            call()
            waitOnMain { state() !== before }
        }
        // Eight rounds, each a live tick followed by a pulse refresh.
        fun cycle() = repeat(8) {
            step({ vm.chart }, vm::refreshLiveTick)
            step({ vm.feed }, vm::refreshPulse)
        }
        vm.load()
        // The initial load must bring hub status and a chart before any stepping.
        waitOnMain { vm.hubStatus != null && vm.chart != null }

        cycle()
        // With the alarm off, a full cycle posts no trading notification.
        assertEquals(0, alarms().size)

        vm.updateAlarmOnSignalChange(true)
        cycle()
        // With it on, the same cycle posts one whose title names symbol and timeframe and whose
        // text announces the new signal.
        val alarm = alarms().first()
        assertEquals("Trading · XAUUSD M5", alarm.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Nový signál: "))
    }
}
