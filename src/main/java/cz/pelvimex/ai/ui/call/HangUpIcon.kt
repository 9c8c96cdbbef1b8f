/*
 * Draws the filled call-end icon in white with the hang-up content description; RejectIcon shows
 * the same icon.
 */
package cz.pelvimex.ai.ui.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun HangUpIcon() {
    Icon(Icons.Filled.CallEnd, "Zavěsit", tint = Color.White)
}
