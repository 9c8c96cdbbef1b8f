/*
 * Draws the filled call-end icon in white, differing from HangUpIcon only in its content
 * description.
 */
package cz.pelvimex.ai.ui.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RejectIcon() {
    Icon(Icons.Filled.CallEnd, "Odmítnout", tint = Color.White)
}
