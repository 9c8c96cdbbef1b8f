/*
 * Turns the start and end strings of organizer events into dates and Czech text, and draws a month
 * calendar. Every other function reads times through kdy. citelnyCas formats a time range.
 * MesicniKalendar draws a Monday-first month grid that marks days with events, today and the
 * selected day. udalostiDne picks one day's events, and bezDuplicit removes repeated ones. The
 * calendar holds no state of its own: the caller owns the shown month and the selected day and
 * must pass back the values it gets through onMesic and onDen.
 */
package cz.pelvimex.ai.ui.organizer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.OrganizerEvent
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// Kalendářové pomůcky: parsování času, čitelný čas, měsíční kalendář a filtrování duplicit.
private val CESKY = Locale("cs", "CZ")
/**
 * The list is indexed by monthValue - 1, so it must keep twelve entries in calendar order.
 */
private val MESICE = listOf("leden", "únor", "březen", "duben", "květen", "červen", "červenec",
    "srpen", "září", "říjen", "listopad", "prosinec")
/**
 * The order starts on Monday to match how posun counts the empty cells before the 1st.
 */
private val DNY = listOf("po", "út", "st", "čt", "pá", "so", "ne")

/** Čas jako [LocalDateTime]; přijímá ISO čas s pásmem, bez pásma i samotné datum. */
fun kdy(text: String?): LocalDateTime? {
    // Null and blank input both give null.
    val raw = (text ?: "").trim()
    if (raw.isEmpty()) return null
    // Each format is tried in turn. With an offset, the local clock time is kept and the offset is
    // dropped without conversion. The last attempt reads only the first ten characters as a date
    // at midnight, and any other failure ends as null.
    return runCatching { OffsetDateTime.parse(raw).toLocalDateTime() }
        .recoverCatching { LocalDateTime.parse(raw) }
        .recoverCatching { LocalDate.parse(raw.take(10)).atStartOfDay() }
        .getOrNull()
}

/** „28. 6. 14:00–15:00“, resp. „28. 6. celý den“. */
fun citelnyCas(zacatek: String?, konec: String?): String {
    // A start that fails to parse comes back as its raw text, and a null start gives an empty
    // result.
    val z = kdy(zacatek) ?: return zacatek ?: ""
    val datum = "${z.dayOfMonth}. ${z.monthValue}."
    val k = kdy(konec)
    // An event counts as all-day when the start is at midnight and the end is missing or also at
    // midnight. For example, 00:00 to 00:00 on the next day prints as "celý den".
    val celyDen = z.hour == 0 && z.minute == 0 && (k == null || (k.hour == 0 && k.minute == 0))
    if (celyDen) return "$datum celý den"
    val hm = DateTimeFormatter.ofPattern("H:mm", CESKY)
    // The end time is shown only on the same date. An event running past midnight shows just its
    // start time.
    return if (k != null && k.toLocalDate() == z.toLocalDate()) {
        "$datum ${z.format(hm)}–${k.format(hm)}"
    } else {
        "$datum ${z.format(hm)}"
    }
}

/**
 * Only the month and year of mesic are used, so any day inside the wanted month works.
 */
@Composable
fun MesicniKalendar(
    mesic: LocalDate,
    udalosti: List<OrganizerEvent>,
    vybrany: LocalDate,
    onMesic: (LocalDate) -> Unit,
    onDen: (LocalDate) -> Unit,
    modifier: Modifier = Modifier
) {
    val prvni = mesic.withDayOfMonth(1)
    // DayOfWeek runs from Monday = 1 to Sunday = 7. A month starting on Sunday gives (7 + 6) % 7 =
    // 6 empty cells, and one starting on Monday gives 0.
    val posun = (prvni.dayOfWeek.value + 6) % 7  // kolik prázdných políček před 1. dnem (pondělí = 0)
    val dni = mesic.lengthOfMonth()
    // Only the start date marks a day, so a multi-day event marks only its first day, and events
    // that fail to parse mark none.
    val dnySUdalosti = udalosti.mapNotNull { kdy(it.startAt)?.toLocalDate() }.toSet()
    val dnes = LocalDate.now()

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onMesic(mesic.minusMonths(1)) }) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Předchozí měsíc")
            }
            Text(
                "${MESICE[mesic.monthValue - 1]} ${mesic.year}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { onMesic(mesic.plusMonths(1)) }) {
                Icon(Icons.Filled.ArrowForward, contentDescription = "Další měsíc")
            }
        }
        // Záhlaví dnů v týdnu.
        Row(modifier = Modifier.fillMaxWidth()) {
            DNY.forEach { d ->
                Text(
                    d,
                    style = MaterialTheme.typography.labelSmall,
                    color = hiroOnSurfaceMuted,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        // den starts at or below 1. For a 31-day month starting on Sunday, den starts at -5 and
        // the rows cover -5..1, 2..8 and so on up to 30..36, which makes six rows.
        var den = 1 - posun
        while (den <= dni) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                repeat(7) {
                    Box(modifier = Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                        // Out-of-month cells stay as empty boxes so the columns stay lined up
                        // under the day headers.
                        if (den in 1..dni) {
                            val datum = mesic.withDayOfMonth(den)
                            val jeVybrany = datum == vybrany
                            val maUdalost = datum in dnySUdalosti
                            Column(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (jeVybrany) hiroAccent.copy(alpha = 0.22f) else Color.Transparent)
                                    .clickable { onDen(datum) }
                                    .padding(4.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                Text(
                                    "$den",
                                    style = MaterialTheme.typography.bodySmall,
                                    fontWeight = if (datum == dnes) FontWeight.Bold else FontWeight.Normal,
                                    color = if (datum == dnes) hiroAccent else MaterialTheme.colorScheme.onSurface
                                )
                                // The dot is always drawn, even transparent, so cells with and
                                // without events have the same height.
                                Box(
                                    modifier = Modifier
                                        .size(4.dp)
                                        .clip(CircleShape)
                                        .background(if (maUdalost) hiroAccent else Color.Transparent)
                                )
                            }
                        }
                    }
                    // den grows once per cell, and the while test runs only after a full row of
                    // seven cells.
                    den++
                }
            }
        }
    }
}

/** Akce daného dne (seřazené podle času). */
fun udalostiDne(udalosti: List<OrganizerEvent>, den: LocalDate): List<OrganizerEvent> =
    udalosti.filter { kdy(it.startAt)?.toLocalDate() == den }
        .sortedBy { kdy(it.startAt)?.toLocalTime()?.toString() ?: "" }

/**
 * Deduplikace úkolů/akcí. Klíč = text + datum startu; první výskyt vyhrává.
 */
fun bezDuplicit(udalosti: List<OrganizerEvent>): List<OrganizerEvent> {
    // add returns false for a key already seen, so the filter keeps only the first event for each
    // key. The title is trimmed and lowercased, so "Porada " and "porada" on the same date count
    // as one event whatever their times. Events with no start that parses share one key per title.
    val videno = HashSet<String>()
    return udalosti.filter { videno.add("${it.title.trim().lowercase(CESKY)}|${kdy(it.startAt)?.toLocalDate()?.toString() ?: ""}") }
}
