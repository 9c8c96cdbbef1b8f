/*
 * Renders chat message text as a small Markdown subset in Compose. vypadaJakoMarkdown uses a
 * character heuristic to decide whether parsing is needed; if it finds no marker, MarkdownText
 * shows a plain Text. Otherwise rozdelNaBloky splits the text line by line into MdBlok values, and
 * MarkdownText maps each one to composables. Every block's text passes through markdownInline,
 * which adds spans for code, bold, italic and links. Parsing has no Compose dependency, and the
 * regexes and code colors at the end are shared by both stages.
 */
package cz.pelvimex.ai.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted

/**
 * Lehký Markdown pro bubliny zpráv — bez externí knihovny.
 * Renderuje bloky (odstavce, nadpisy, odrážkové a číslované seznamy,
 * citace, horizontálně posouvatelné kódové bloky a jednoduché horizontálně
 * posouvatelné tabulky) a inline formátování (`kód`, **tučně**, *kurzíva*,
 * [odkaz](url)).
 *
 * Jde o jednoduchou verzi — neřeší vnořené seznamy, reference, HTML ani
 * složitější tabulky.
 */

/**
 * Markdown se vykresluje jen tehdy, když text obsahuje typické markdownové znaky.
 * Jinak se vykreslí prostý Text.
 */
internal fun vypadaJakoMarkdown(text: String): Boolean =
    text.contains('`') ||
        text.contains("**") ||
        text.contains("__") ||
        text.contains("# ") ||
        text.contains("\n- ") ||
        text.contains("\n* ") ||
        text.startsWith("- ") ||
        text.startsWith("* ") ||
        text.startsWith("#") ||
        text.contains("](") ||
        text.contains("| ") ||
        Regex("""(^|\n)\s*\d{1,3}[.)]\s""").containsMatchIn(text)

/**
 * Blocks are stacked 6 dp apart. Parsing ignores color and style, so those can change without
 * reparsing.
 */
@Composable
fun MarkdownText(
    text: String,
    color: Color,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    modifier: Modifier = Modifier,
) {
    // A false positive from the heuristic is harmless, because lines without markers just become
    // Odstavec blocks.
    if (!vypadaJakoMarkdown(text)) {
        Text(text = text, modifier = modifier, color = color, style = style)
        return
    }
    // Keyed on text only, so recomposing the same message reuses the parsed blocks.
    val blocks = remember(text) { rozdelNaBloky(text) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        blocks.forEach { blok ->
            when (blok) {
                is MdBlok.Kod -> KodBlok(blok)
                is MdBlok.Nadpis -> Text(
                    text = markdownInline(blok.text),
                    color = color,
                    style = style.copy(
                        fontSize = when (blok.uroven) {
                            // With 16 sp body text, level 1 gives 21.6 sp, level 2 gives 19.2 sp,
                            // and levels 3 to 6 share 17.28 sp.
                            1 -> style.fontSize * 1.35f
                            2 -> style.fontSize * 1.2f
                            else -> style.fontSize * 1.08f
                        },
                        fontWeight = FontWeight.Bold,
                    ),
                )
                // Svislá čára citace se roztáhne na výšku textu
                is MdBlok.Citace -> Row(Modifier.height(IntrinsicSize.Min)) {
                    // The 3 dp accent bar fills the row height, which IntrinsicSize.Min on the Row
                    // sets to the height of the quote text.
                    Box(Modifier.width(3.dp).fillMaxHeight().background(hiroAccent))
                    Text(
                        text = markdownInline(blok.text),
                        modifier = Modifier.padding(start = 8.dp),
                        color = hiroOnSurfaceMuted,
                        style = style.copy(fontStyle = FontStyle.Italic),
                    )
                }
                is MdBlok.Seznam -> Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    blok.polozky.forEachIndexed { i, polozka ->
                        Row(verticalAlignment = Alignment.Top) {
                            // Numbered labels count up from the list's first number, so a list
                            // starting at '3.' shows 3., 4., 5. whatever numbers the later items
                            // had; bullet lists show a dot.
                            val label = if (blok.cislovany) "${blok.zacatek + i}." else "•"
                            Text(
                                text = label,
                                modifier = Modifier.padding(end = 8.dp),
                                color = hiroOnSurfaceMuted,
                                style = style,
                            )
                            Text(text = markdownInline(polozka), color = color, style = style)
                        }
                    }
                }
                is MdBlok.Tabulka -> Column(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Row 0 is the header and is drawn bold in the main color, while later rows
                    // are muted. Columns are not aligned across rows, since each row only spaces
                    // its own cells 12 dp apart.
                    blok.radky.forEachIndexed { i, radek ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            radek.forEach { bunka ->
                                Text(
                                    text = markdownInline(bunka),
                                    color = if (i == 0) color else hiroOnSurfaceMuted,
                                    style = style.copy(
                                        fontSize = style.fontSize * 0.92f,
                                        fontWeight = if (i == 0) FontWeight.Bold else FontWeight.Normal,
                                    ),
                                )
                            }
                        }
                    }
                }
                is MdBlok.Odstavec -> Text(
                    text = markdownInline(blok.text),
                    color = color,
                    style = style,
                )
            }
        }
    }
}

@Composable
private fun KodBlok(kod: MdBlok.Kod) {
    // The code text scrolls horizontally inside a rounded dark box, so long lines are not wrapped.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(KOD_POZADI)
            .padding(10.dp),
    ) {
        // The language name taken from the opening fence is shown as a small label only when one
        // was given.
        if (kod.jazyk.isNotBlank()) {
            Text(
                text = kod.jazyk,
                modifier = Modifier.padding(bottom = 4.dp),
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Text(
            text = kod.text,
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            color = KOD_PISMO,
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            ),
        )
    }
}

/** Renderovatelný blok Markdownu, výstup [rozdelNaBloky]. */
internal sealed interface MdBlok {
    /**
     * uroven is the number of '#' characters, from 1 to 6.
     */
    data class Nadpis(val uroven: Int, val text: String) : MdBlok
    data class Citace(val text: String) : MdBlok
    data class Odstavec(val text: String) : MdBlok
    /**
     * zacatek is the first item's number and is used only when cislovany is true.
     */
    data class Seznam(val polozky: List<String>, val cislovany: Boolean, val zacatek: Int = 1) : MdBlok
    /**
     * Each inner list holds the cells of one row; the separator row is not stored.
     */
    data class Tabulka(val radky: List<List<String>>) : MdBlok
    data class Kod(val jazyk: String, val text: String) : MdBlok
}

/**
 * Rozdělí markdown text (čistou logiku, bez Compose) na bloky.
 */
internal fun rozdelNaBloky(text: String): List<MdBlok> {
    // Parser state covers the open paragraph's lines, the open list's items with its kind and
    // start number, and the open table's rows. The paragraph and list buffers are never open
    // together, because each path flushes the other first.
    val bloky = mutableListOf<MdBlok>()
    val odstavecLines = mutableListOf<String>()
    val polozkyOdrazek = mutableListOf<String>()
    var seznamCislovany = false
    var seznamZacatek = 1
    val radkyTabulky = mutableListOf<List<String>>()

    // Each uzavri helper turns its buffer into a block and clears it, and does nothing on an empty
    // buffer, so it can be called freely.
    fun uzavriOdstavec() {
        if (odstavecLines.isNotEmpty()) {
            bloky.add(MdBlok.Odstavec(odstavecLines.joinToString("\n").trim()))
            odstavecLines.clear()
        }
    }
    fun uzavriSeznam() {
        if (polozkyOdrazek.isNotEmpty()) {
            // toList copies the items because the buffer is cleared and reused.
            bloky.add(MdBlok.Seznam(polozkyOdrazek.toList(), seznamCislovany, seznamZacatek))
            polozkyOdrazek.clear()
        }
    }
    fun uzavriTabulku() {
        if (radkyTabulky.isNotEmpty()) {
            bloky.add(MdBlok.Tabulka(radkyTabulky.toList()))
            radkyTabulky.clear()
        }
    }
    fun uzavriVse() {
        uzavriOdstavec()
        uzavriSeznam()
        uzavriTabulku()
    }

    // CRLF is normalised so that '\r' does not end up in blocks. The loop advances i itself
    // because fences and tables consume several lines at once. Checks run in a fixed order: fence,
    // blank, table, heading, quote, numbered item, bullet, then paragraph text, and the first
    // match wins.
    val radky = text.replace("\r\n", "\n").split("\n")
    var i = 0
    while (i < radky.size) {
        val radek = radky[i]
        val trim = radek.trim()

        // --- Blok kódu ``` ---
        if (trim.startsWith("```")) {
            // An opening fence flushes everything, and the lines up to the next fence are kept
            // verbatim, indentation included. Without a closing fence the block runs to the end of
            // the text, and the extra i++ only steps past the end.
            uzavriVse()
            val jazyk = trim.removePrefix("```").trim()
            val kodRadky = mutableListOf<String>()
            i++
            while (i < radky.size && !radky[i].trim().startsWith("```")) {
                kodRadky.add(radky[i]); i++
            }
            i++ // přeskoč uzavírací ``` (pokud existuje)
            bloky.add(MdBlok.Kod(jazyk, kodRadky.joinToString("\n").trimEnd()))
            continue
        }

        // --- Prázdný řádek = oddělovač bloků ---
        if (trim.isEmpty()) {
            // A blank line closes every open block, so two lists or two paragraphs separated by
            // one stay separate.
            uzavriVse()
            i++
            continue
        }

        // --- Tabulka "| a | b |" s řádkem oddělovače ---
        if (trim.startsWith("|") && i + 1 < radky.size && MD_ODDELOVAC_TABULKY.matches(radky[i + 1]) && radkyTabulky.isEmpty()) {
            uzavriOdstavec(); uzavriSeznam()
            radkyTabulky.add(bunky(trim))
            i += 2
            while (i < radky.size && radky[i].trim().startsWith("|")) {
                radkyTabulky.add(bunky(radky[i].trim()))
                i++
            }
            uzavriTabulku()
            continue
        }

        // --- Nadpis # .. ###### ---
        val nadpis = MD_NADPIS.matchEntire(trim)
        // Matching uses the trimmed line, so '  ## Title' gives level 2 with the text 'Title';
        // '#Title' without a space is not a heading.
        if (nadpis != null) {
            uzavriVse()
            bloky.add(MdBlok.Nadpis(nadpis.groupValues[1].length, nadpis.groupValues[2].trim()))
            i++
            continue
        }

        // --- Citace > ---
        val citace = MD_CITACE.matchEntire(radek)
        // Each quote line becomes its own Citace block, so consecutive '>' lines are not merged.
        if (citace != null) {
            uzavriVse()
            bloky.add(MdBlok.Citace(citace.groupValues[1].trim()))
            i++
            continue
        }

        // --- Číslovaný seznam 1. / 1) ---
        val cislo = MD_CISLO.matchEntire(radek)
        // A numbered item closes a bullet list but continues a numbered one. The start number
        // comes only from the first item, so '3. a' followed by '7. b' is one list labelled 3. and
        // 4.
        if (cislo != null) {
            uzavriOdstavec(); uzavriTabulku()
            if (polozkyOdrazek.isNotEmpty() && !seznamCislovany) uzavriSeznam()
            if (polozkyOdrazek.isEmpty()) { seznamCislovany = true; seznamZacatek = cislo.groupValues[1].toIntOrNull() ?: 1 }
            polozkyOdrazek.add(cislo.groupValues[2].trim())
            i++
            continue
        }

        // --- Odrážka - * + ---
        val odrazka = MD_ODRAZKA.matchEntire(radek)
        // This mirrors the numbered case: '1. a' followed by '- b' gives a numbered list [a] and
        // then a bullet list [b].
        if (odrazka != null) {
            uzavriOdstavec(); uzavriTabulku()
            if (polozkyOdrazek.isNotEmpty() && seznamCislovany) uzavriSeznam()
            if (polozkyOdrazek.isEmpty()) seznamCislovany = false
            polozkyOdrazek.add(odrazka.groupValues[1].trim())
            i++
            continue
        }

        // --- Výchozí: odstavec (mohou se skládat sousední řádky) ---
        uzavriSeznam(); uzavriTabulku()
        odstavecLines.add(radek)
        i++
    }
    // Flushes whatever is still open at the end of the text.
    uzavriVse()
    return bloky
}

/**
 * '| a | b |' loses its outer pipes and gives ['a', 'b']; a row without outer pipes is split the
 * same way.
 */
private fun bunky(radek: String): List<String> =
    radek.trim().trim('|').split("|").map { it.trim() }

/**
 * Inline formátování Markdownu → [AnnotatedString].
 * Zpracovává `kód`, **tučně** (i __tučně__), *kurzíva* (i _kurzíva_) a [odkaz](url).
 */
internal fun markdownInline(text: String): AnnotatedString {
    // Walks the non-overlapping matches left to right and copies the text between them unchanged,
    // dropping the markers. For example, 'see **x** and `y`' gives 'see ', bold 'x', ' and ', then
    // monospace 'y'. Code content is appended literally, while bold, italic and link text are
    // parsed again recursively, so formatting can nest.
    return buildAnnotatedString {
        var i = 0
        val matches = MD_INLINE.findAll(text)
        for (m in matches) {
            if (m.range.first > i) append(text.substring(i, m.range.first))
            val g = m.groups
            when {
                g[1] != null -> {
                    withSpan(SpanStyle(fontFamily = FontFamily.Monospace, background = KOD_POZADI, color = KOD_PISMO)) {
                        append(g[1]!!.value)
                    }
                }
                g[2] != null -> withSpan(SpanStyle(fontWeight = FontWeight.Bold)) { append(markdownInline(g[2]!!.value)) }
                g[3] != null -> withSpan(SpanStyle(fontWeight = FontWeight.Bold)) { append(markdownInline(g[3]!!.value)) }
                g[4] != null -> withSpan(SpanStyle(fontStyle = FontStyle.Italic)) { append(markdownInline(g[4]!!.value)) }
                g[5] != null -> withSpan(SpanStyle(fontStyle = FontStyle.Italic)) { append(markdownInline(g[5]!!.value)) }
                // The link text gets the accent color and an underline, and LinkAnnotation.Url
                // opens the URL when tapped. Group 7 is set whenever group 6 is, because both
                // belong to the same alternative.
                g[6] != null -> withLink(LinkAnnotation.Url(g[7]!!.value)) {
                    withSpan(SpanStyle(color = hiroAccent, textDecoration = TextDecoration.Underline)) {
                        append(markdownInline(g[6]!!.value))
                    }
                }
            }
            // i moves past the whole match, markers included.
            i = m.range.last + 1
        }
        if (i < text.length) append(text.substring(i))
    }
}

/**
 * pop(index) removes the style pushed here together with anything pushed after it, so the span
 * ends right after telo.
 */
private inline fun AnnotatedString.Builder.withSpan(style: SpanStyle, telo: () -> Unit) {
    val index = pushStyle(style)
    telo()
    pop(index)
}

/**
 * Used by both fenced code blocks and inline code spans.
 */
private val KOD_POZADI = Color(0xFF0A1E28)
private val KOD_PISMO = Color(0xFF9CDC5E)

/**
 * Matches 1 to 6 '#' characters followed by at least one whitespace; the groups are the hashes and
 * the text.
 */
private val MD_NADPIS = Regex("""^(#{1,6})\s+(.*)$""")
/**
 * List patterns allow up to three leading spaces. The numbered one takes 1 to 3 digits followed by
 * '.' or ')', so '12) x' gives 12 and 'x'.
 */
private val MD_ODRAZKA = Regex("""^\s{0,3}[-*+]\s+(.*)$""")
private val MD_CISLO = Regex("""^\s{0,3}(\d{1,3})[.)]\s+(.*)$""")
/**
 * The space after '>' is optional, so '>x' quotes 'x'.
 */
private val MD_CITACE = Regex("""^\s{0,3}>\s?(.*)$""")
/**
 * A separator row holds only spaces, colons, pipes and dashes, with at least one dash, so '| --- |
 * :-: |' matches but a row of text does not.
 */
private val MD_ODDELOVAC_TABULKY = Regex("""^\s*\|?[\s:|-]*-[\s:|-]*\|?\s*$""")
/**
 * Groups: 1 is inline code, 2 and 3 are bold with ** or __, 4 and 5 are italic with * or _, and 6
 * and 7 are link text and URL. Italic markers must not touch a word character or another marker,
 * so 'snake_case_name' stays plain. No group spans a newline, and a URL stops at ')' or
 * whitespace.
 */
private val MD_INLINE = Regex(
    """`([^`\n]+)`|\*\*([^\n]+?)\*\*|__([^\n]+?)__|(?<![*\w])\*([^*\n]+?)\*(?![*\w])|(?<![_\w])_([^_\n]+?)_(?![_\w])|\[([^\]\n]+)\]\(([^)\s]+)\)""",
)
