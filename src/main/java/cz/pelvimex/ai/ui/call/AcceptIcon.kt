/*
 * Composable that draws the filled call icon tinted white, as the accept control.
 */
package cz.pelvimex.ai.ui.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun AcceptIcon() {
    // The second argument is the content description that accessibility services announce for this
    // icon.
    Icon(Icons.Filled.Call, "Přijmout", tint = Color.White)
}
