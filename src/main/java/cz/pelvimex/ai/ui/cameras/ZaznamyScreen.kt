/*
 * Renders a camera's recording archive from a ZaznamyStav snapshot: a header with a back button,
 * an optional error, a strip of days, a loading row, an optional video player, the recorded
 * segments for the chosen day, and a note when motion data is not ready. Every user action leaves
 * through a callback (onZpet, onDen, onPrehraj, onZavriPrehravac), and the composable keeps no
 * state of its own. Choosing a day or a segment changes the screen only after the caller passes in
 * a new stav. The player is shown whenever prehravaUrl is non-null.
 */
package cz.pelvimex.ai.ui.cameras

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cz.pelvimex.ai.data.api.NvrUsek

/**
 * Obrazovka se záznamy kamery: výběr dne, seznam úseků a přehrávač. Čistá prezentace nad [ZaznamyStav].
 *
 * Přehráváme přímo přes [VideoView].
 */
@Composable
fun ZaznamyScreen(
    cameraId: String,
    nazevKamery: String,
    stav: ZaznamyStav,
    onZpet: () -> Unit,
    onDen: (String) -> Unit,
    onPrehraj: (NvrUsek) -> Unit,
    onZavriPrehravac: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
      modifier = modifier
        .fillMaxSize()
        .padding(12.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        TextButton(onClick = onZpet) { Text("←") }
        // The title falls back to cameraId when the camera name is empty or only whitespace.
        Text("Záznamy · ${nazevKamery.ifBlank { cameraId }}", style = MaterialTheme.typography.titleMedium)
      }

      stav.chyba?.let {
        Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
      }

      // The empty-days message waits until loading has finished, so a first load with no days yet
      // shows an empty strip rather than a false "no recordings" message.
      if (stav.dny.isEmpty() && !stav.nacita) {
          Text(
            "Pro tuhle kameru zatím nemám žádný den se záznamem. " +
              "Buď se nenahrává, nebo archiv leží jinde než tady.",
            fontSize = 13.sp,
          )
        } else {
          LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(stav.dny) { den ->
              val selected = den == stav.den
              // The chip shows only the last five characters of the day string, with every dash
              // turned into a dot.
              Text(
                den.takeLast(5).replace("-", "."),
                modifier = Modifier
                  .clip(RoundedCornerShape(999.dp))
                  .background(androidx.compose.ui.graphics.Color(if (selected) 0xFF29B6D8 else 0xFF14283A))
                  .clickable { onDen(den) }
                  .padding(horizontal = 12.dp, vertical = 6.dp),
                color = androidx.compose.ui.graphics.Color(if (selected) 0xFF04121A else 0xFFE6F1F5),
                fontSize = 12.sp,
              )
            }
          }
        }

        // The loading row is shown alongside any content already on screen rather than replacing
        // it.
        if (stav.nacita) {
          Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CircularProgressIndicator(modifier = Modifier.height(16.dp))
            Text("načítám…", fontSize = 12.sp)
          }
        }

        // The close button only calls onZavriPrehravac. The player disappears only when the caller
        // supplies a stav whose prehravaUrl is null.
        if (stav.prehravaUrl != null) {
          Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
              modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(androidx.compose.ui.graphics.Color.Black),
              contentAlignment = Alignment.TopStart,
            ) {
              // Hlavičky ze stavu jdou k adrese přes setVideoURI(Uri, headers).
              // Keyed by the URL, so choosing another segment replaces the player with one for it.
              key(stav.prehravaUrl) {
                AndroidView(
                  modifier = Modifier.fillMaxSize(),
                  factory = { c ->
                    VideoView(c).apply {
                      // The factory runs only when this view is first created, so the URI and
                      // headers are read once; the key above makes a new VideoView for a new
                      // prehravaUrl.
                      setVideoURI(Uri.parse(stav.prehravaUrl), stav.hlavicky)
                      // Playback starts as soon as the media is prepared. Looping is off, so the
                      // video stops at its end.
                      setOnPreparedListener { mp -> mp.isLooping = false; start() }
                    }
                  },
                )
              }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
              // When prehravaPopis is null, the caption is an empty string and the close button
              // still shows.
              Text(stav.prehravaPopis ?: "", fontSize = 12.sp)
              TextButton(onClick = onZavriPrehravac) { Text("zavřít přehrávač") }
            }
          }
        }

        // The blank check keeps this message hidden until a day has been chosen, and the nacita
        // check keeps it hidden while segments are still loading.
        if (stav.useky.isEmpty() && !stav.nacita && stav.den.isNotBlank()) {
            Text(
              "V tenhle den kamera nenahrávala.",
              fontSize = 13.sp,
            )
          }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          items(stav.useky) { usek ->
            // Úsek se označí, když se překrývá s některým intervalem pohybu.
            val pohyb = stav.pohyb.any { (s, e) -> usek.od <= e && usek.do_ >= s }
            Column(
              modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .background(androidx.compose.ui.graphics.Color(0xFF14283A))
                .clickable { onPrehraj(usek) }
                .padding(10.dp),
              verticalArrangement = Arrangement.Top,
            ) {
              Text(
                "${usek.od} – ${usek.do_}" + if (pohyb) "  •  pohyb" else "",
                color = androidx.compose.ui.graphics.Color(if (pohyb) 0xFFE3AE62 else 0xFFE6F1F5),
                fontSize = 14.sp,
              )
              // The minute figure is trvaniS divided by 60. The segment count and size are shown
              // as stored.
              Text(
                "${usek.trvaniS / 60} min · ${usek.segmentu} úseků · ${usek.mb} MB",
                color = androidx.compose.ui.graphics.Color(0xFF8FA9B8),
                fontSize = 11.sp,
              )
            }
        }
      }
        // The note only appears when there are segments, since motion marks are drawn on segments
        // and a day without segments has nothing to mark.
        if (stav.pohybNeznamy && stav.useky.isNotEmpty()) {
          Text(
            "Pohyb u tohohle dne ještě není dopočítaný, takže značky chybí. Neznamená to, že se nic nedělo.",
            color = androidx.compose.ui.graphics.Color(0xFF8FA9B8),
            fontSize = 11.sp,
          )
        }
    }
}
