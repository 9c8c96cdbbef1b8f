package cz.pelvimex.ai.organizer

import cz.pelvimex.ai.data.api.OrganizerEvent
import cz.pelvimex.ai.ui.organizer.bezDuplicit
import cz.pelvimex.ai.ui.organizer.citelnyCas
import cz.pelvimex.ai.ui.organizer.udalostiDne
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** The calendar rules the organizer's month grid and day lists rest on. */
class KalendarRulesTest {

    private fun ev(id: String, title: String, start: String?) = OrganizerEvent(id, title, start, null, null, null, null, null)

    @Test
    fun readableTimeKeepsTheWrittenWallTimeAndKnowsAllDayEvents() {
        // The offset is dropped, not converted.
        assertEquals("28. 6. 14:00–15:30", citelnyCas("2026-06-28T14:00:00+02:00", "2026-06-28T15:30:00+02:00"))
        assertEquals("28. 6. celý den", citelnyCas("2026-06-28", null))
        // A midnight start with a later end is not all day; an end on another day is left out.
        assertEquals("28. 6. 0:00–1:30", citelnyCas("2026-06-28T00:00:00", "2026-06-28T01:30:00"))
        assertEquals("28. 6. 22:00", citelnyCas("2026-06-28T22:00:00", "2026-06-29T01:00:00"))
        assertEquals("zítra", citelnyCas("zítra", null))
    }

    @Test
    fun dayListsAreSortedAndDuplicatesCollapseByTitleAndDate() {
        val den = LocalDate.parse("2026-06-28")
        val udalosti = listOf(
            ev("a", "Oběd", "2026-06-28T12:00:00"),
            ev("b", "Snídaně", "2026-06-28T08:00:00Z"),
            ev("c", "Jinde", "2026-06-29T08:00:00"),
            ev("d", " OBĚD ", "2026-06-28T13:00:00"),
            ev("e", "Oběd", "2026-06-29T12:00:00"),
        )
        assertEquals(listOf("b", "a", "d"), udalostiDne(udalosti, den).map { it.id })
        // Same title (trimmed, any case) on the same date is one event; the first one stays.
        assertEquals(listOf("a", "b", "c", "e"), bezDuplicit(udalosti).map { it.id })
    }
}
