/*
 * Renders a small markdown subset as Compose UI by walking the text one line at a time. Markdown
 * picks a block composable for each line by the first rule that matches, and only fenced code
 * consumes several lines. Odstavec, Citace and headings pass their text through Uryvek, which
 * builds an AnnotatedString with bold, italic, inline code and links tagged by an "odkaz"
 * annotation. Only Odstavec, which list items also use, turns a tap on that annotation into
 * opening its address.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Lehký markdown renderér (žádná závislost): nadpisy (#/##/###), odrazky,
 * číslované položky, citace, vodorovná čára, **tučně**, `kód` a odkazy —
 * inline se řeší i uvnitř odstavců/položek seznamů (klikací odkazy).
 */
@Composable
fun Markdown(text: String, modifier: Modifier = Modifier) {
    val lines: List<String> = text.split("\n")
    Column(modifier = modifier) {
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            when {
                // Fences are tested before every other rule, so markdown inside a code block stays
                // literal; without a closing fence the block takes the rest of the text.
                line.trimStart().startsWith("```") -> {
                    val code = StringBuilder()
                    i++
                    while (i < lines.size && !lines[i].trimStart().startsWith("```")) {
                        code.append(lines[i]).append('\n')
                        i++
                    }
                    // the closing fence is skipped by the increment below
                    BlokKodu(code.toString().trimEnd())
                }
                // The raw line is tested, so an indented "#" falls through to later rules, and
                // "#tag" with no space still counts as a heading.
                line.startsWith("#") -> {
                    // Deeper headings are capped at level 3; for example, "#### Notes" gives
                    // min(4, 3) = 3 and uses titleSmall.
                    val level: Int = minOf(line.takeWhile { it == '#' }.length, 3)
                    val content: String = line.dropWhile { it == '#' }.trim()
                    Text(
                        text = Uryvek(content),
                        style = when (level) {
                            1 -> MaterialTheme.typography.titleLarge
                            2 -> MaterialTheme.typography.titleMedium
                            else -> MaterialTheme.typography.titleSmall
                        },
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 2.dp),
                    )
                }
                // A quote needs a space after ">", so ">text" becomes a plain paragraph.
                line.trimStart().startsWith("> ") -> {
                    Citace(line.trimStart().removePrefix("> "))
                }
                // This is checked before the bullet regex, although "---" and "***" would not
                // match it anyway because they have no space after the first mark.
                line.trim() == "---" || line.trim() == "***" -> {
                    Cara()
                }
                Regex("^\\s*[-*+] ").containsMatchIn(line) -> {
                    // drop(2) removes the marker and one space; every bullet marker is shown as
                    // "•".
                    Odrazka("•", line.trimStart().drop(2))
                }
                Regex("^\\s*\\d+[.)] ").containsMatchIn(line) -> {
                    // "12) item" gives the mark "12.", and the content is ") item" with two
                    // characters dropped, leaving "item", so ")" is shown as ".".
                    val mark: String = line.trimStart().takeWhile { it.isDigit() } + "."
                    Odrazka(mark, line.trimStart().dropWhile { it.isDigit() }.drop(2))
                }
                line.isBlank() -> {
                    // A blank line becomes an empty small Text, which acts as vertical space
                    // between blocks.
                    Text(text = "", style = MaterialTheme.typography.bodySmall)
                }
                else -> {
                    Odstavec(line)
                }
            }
            i++
        }
    }
}

@Composable
private fun Odstavec(s: String) {
    val handler = LocalUriHandler.current
    val styled: AnnotatedString = Uryvek(s)
    ClickableText(
        text = styled,
        style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        onClick = { offset ->
            styled.getStringAnnotations("odkaz", offset, offset).firstOrNull()?.let {
                // The annotation item is the link target stored by pripojOdkaz; runCatching keeps
                // a failing openUri, such as one with no app for the scheme, from escaping the
                // click handler.
                runCatching { handler.openUri(it.item) }
            }
        },
    )
}

@Composable
private fun Odrazka(znacka: String, s: String) {
    Row(modifier = Modifier.padding(start = 6.dp, top = 1.dp, end = 0.dp, bottom = 1.dp)) {
        Text(text = znacka, modifier = Modifier.padding(end = 6.dp))
        Odstavec(s)
    }
}

@Composable
private fun Citace(s: String) {
    Row(modifier = Modifier.padding(vertical = 2.dp)) {
        // The vertical bar is a plain character in the primary colour.
        Text(text = "│", color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(end = 8.dp))
        Text(text = Uryvek(s), style = MaterialTheme.typography.bodyMedium, fontStyle = FontStyle.Italic)
    }
}

@Composable
private fun Cara() {
    Text(text = "──────────", color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
private fun BlokKodu(telo: String) {
    Surface(
        color = MaterialTheme.colorScheme.surfaceVariant,
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    ) {
        // Horizontal scroll keeps long code lines on one line.
        Text(
            text = telo,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(10.dp).horizontalScroll(rememberScrollState()),
        )
    }
}

@Composable
private fun Uryvek(s: String): AnnotatedString {
    val styl = MaterialTheme.colorScheme.primary
    val kodBarva = MaterialTheme.colorScheme.surfaceVariant
    // At each position the alternatives are tried in order, so "[label](url)" wins over a bare URL
    // and "**x**" is taken as bold rather than italic. Groups: 1–2 link label and target, 3 bold,
    // 4 italic, 5 code, 6 bare http(s) URL, 7 email.
    val token: Regex = Regex(
        "\\[([^\\]]+)\\]\\(([^)\\s]+)\\)|\\*\\*([^*]+)\\*\\*|\\*([^*]+)\\*|`([^`]+)`|(https?://\\S+)|([\\w.+-]+@[\\w.-]+\\.\\w{2,})"
    )
    val b = AnnotatedString.Builder()
    var idx = 0
    for (m: MatchResult in token.findAll(s)) {
        // Text between matches is appended unstyled.
        if (m.range.first > idx) {
            b.append(s.substring(idx, m.range.first))
        }
        val g: List<String> = m.groupValues
        // Groups that did not take part give empty strings, and each alternative needs at least
        // one character, so the first non-empty group names the match; for "a **b** c" the match
        // spans 2..6, "a " is appended, "b" goes bold, idx becomes 7 and " c" is the tail.
        when {
            g[1].isNotEmpty() -> b.pripojOdkaz(g[1], g[2], styl)
            g[3].isNotEmpty() -> b.withStyleBold(g[3])
            g[4].isNotEmpty() -> b.withStyleItalic(g[4])
            g[5].isNotEmpty() -> b.withStyleCode(g[5], kodBarva)
            g[6].isNotEmpty() -> b.pripojOdkaz(g[6], g[6], styl)
            // The address gets a "mailto:" prefix so openUri can handle it.
            g[7].isNotEmpty() -> b.pripojOdkaz(g[7], "mailto:" + g[7], styl)
        }
        idx = m.range.last + 1
    }
    if (idx < s.length) {
        b.append(s.substring(idx))
    }
    return b.toAnnotatedString()
}

private fun AnnotatedString.Builder.pripojOdkaz(popis: String, adresa: String, barva: Color) {
    // The annotation is pushed before the style and popped after it, so it covers exactly the
    // label text.
    pushStringAnnotation("odkaz", adresa)
    withStyle(SpanStyle(color = barva, textDecoration = TextDecoration.Underline)) { append(popis) }
    pop()
}

private fun AnnotatedString.Builder.withStyleBold(s: String) {
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(s) }
}

private fun AnnotatedString.Builder.withStyleItalic(s: String) {
    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(s) }
}

private fun AnnotatedString.Builder.withStyleCode(s: String, barva: Color) {
    withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = barva)) { append(s) }
}
