/*
 * Feeds hand-written JSON into the API parsers and checks the normalised models they build. The
 * thread history is merged from two lists, deduplicated and ordered, and the answer to a sent
 * message is found in either response shape. Wellness and learning payloads arrive without a
 * wrapper, and a trading snapshot must fill in defaults for everything the server left out.
 */
package cz.pelvimex.ai.data

import cz.pelvimex.ai.data.api.normalizeChatMessagesFromThread
import cz.pelvimex.ai.data.api.parseChatSendResult
import cz.pelvimex.ai.data.api.parseLearningOverview
import cz.pelvimex.ai.data.api.parseWellnessDashboard
import cz.pelvimex.ai.data.api.parseTradingSnapshot
import cz.pelvimex.ai.testing.HiroTestRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HiroTestRunner::class)
class ParsersTest {
    @Test
    fun threadHistoryIsMergedSortedDedupedAndUserFirst() {
        // Messages come both inside "thread" and at top level: m1 is in both lists, under
        // "author": "human" in one and role "user" in the other. m0 has no text, "bot" stands for
        // the assistant, and m3 repeats m2's answer with extra spaces.
        val json = JSONObject(
            """{"thread": {"messages": [
                 {"id": "m2", "role": "bot", "answer": "Dobrý den", "created_at": "2026-01-01T10:00:00Z"},
                 {"id": "m1", "author": "human", "content": "Ahoj", "created_at": "2026-01-01T10:00:00Z"},
                 {"id": "m0", "role": "user"}]},
               "messages": [{"id": "m1", "role": "user", "content": "Ahoj"},
                 {"id": "m3", "role": "assistant", "text": "Dobrý   den", "created_at": "2026-01-01T10:01:00Z"}]}""",
        )
        val messages = normalizeChatMessagesFromThread(json)
        // Only m1 and m2 survive: m0 without text is dropped, the second m1 is merged, and m3,
        // which differs from m2 only in spacing, is not kept. The two roles are mapped, and the
        // user's m1 goes first although both share one timestamp.
        assertEquals(listOf("m1" to "user", "m2" to "assistant"), messages.map { it.id to it.role })
        assertEquals("Ahoj", messages.first().text)
    }

    @Test
    fun repeatedTextsStayAndAnUnansweredQuestionStaysLast() {
        // Five rows alternate roles with repeated texts; the index i also sets the minute, so
        // timestamps run from 10:00 to 10:04.
        val rows = listOf("user" to "Ano", "assistant" to "Dobře", "user" to "Ano", "assistant" to "Dobře", "user" to "Kolik je hodin?")
            .mapIndexed { i, (role, text) -> """{"id": "m$i", "role": "$role", "content": "$text", "created_at": "2026-01-01T10:0$i:00Z"}""" }
        val messages = normalizeChatMessagesFromThread(JSONObject("""{"messages": $rows}"""))
        // No row is dropped: equal texts under distinct ids and times are kept, and the last user
        // question without an answer stays at the end.
        assertEquals(listOf("m0", "m1", "m2", "m3", "m4"), messages.map { it.id })
    }

    @Test
    fun sendAnswerIsReadFromTheAssistantMessagesContentOrText() {
        val nested = """{"thread_id": "t1", "user_message": {"role": "user", "content": "Ahoj"}, "assistant_message": {"role": "assistant", "content": "Dobrý den"}}"""
        // Here the answer is read from the nested assistant_message's content.
        assertEquals("Dobrý den", parseChatSendResult(JSONObject(nested)).answer)
        val listed = """{"messages": [{"role": "user", "content": "Ahoj"}, {"role": "assistant", "text": "Zdravím"}]}"""
        // Here it comes from the assistant entry of the messages list, through its text field.
        assertEquals("Zdravím", parseChatSendResult(JSONObject(listed)).answer)
    }

    @Test
    fun unwrappedWellnessAndLearningListEachItemOnce() {
        // The exercises list sits at top level, with no dashboard wrapper around it.
        val wellness = parseWellnessDashboard(JSONObject("""{"exercises": [{"id": "ex-1", "title": "Chůze"}]}"""))
        assertEquals(listOf("ex-1"), wellness.exercises.map { it.id })
        val learning = parseLearningOverview(JSONObject("""{"items": [{"title": "Fotovoltaika"}, {"title": "Zahrada"}]}"""))
        // Items without an id get "l-" plus their position, so "Zahrada" at index 1 becomes l-1.
        assertEquals(listOf("l-0" to "Fotovoltaika", "l-1" to "Zahrada"), learning.items.map { it.id to it.title })
    }

    @Test
    fun tradingSnapshotFallsBackWhereTheServerIsSilent() {
        // The snapshot carries only a few fields; everything else must fall back to defaults or
        // null.
        val snapshot = parseTradingSnapshot(
            JSONObject(
                """{"symbol": "EURUSD", "mt5": {"account": {"ok": true}},
                   "chart_sources": {"chart_source": "mt5"},
                   "strategy_matrix": {"strategies": [{"name": "Breakout"}, {"name": "Mean"}]},
                   "bot": {"day": {"pnl": 12.5}}}""",
            ),
        )
        // mt5Connected follows mt5.account.ok, and chartSource comes from
        // chart_sources.chart_source.
        assertTrue(snapshot.hub.mt5Connected)
        assertEquals("mt5", snapshot.hub.chartSource)
        // No recommendation is sent, so the first strategy of the matrix, "Breakout", is taken.
        assertEquals("Breakout", snapshot.hub.strategyRecommended)
        // The bot's symbol comes from the top-level "symbol", and its day P&L from bot.day.pnl.
        assertEquals("EURUSD", snapshot.bot.symbol)
        assertEquals(12.5, snapshot.bot.dayPnl!!, 0.0)
        // Week P&L and the discipline gate are absent in the JSON and stay null.
        assertNull(snapshot.bot.weekPnl)
        assertNull(snapshot.disciplineGate)
    }
}
