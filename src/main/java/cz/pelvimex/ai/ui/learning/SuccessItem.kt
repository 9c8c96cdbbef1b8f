/*
 * Renders a success message as a single lazy-list item of plain text coloured with hiroSuccess.
 */
package cz.pelvimex.ai.ui.learning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.hiroSuccess

@Composable
internal fun LazyItemScope.SuccessItem(text: String) {
    Text(text, color = hiroSuccess)
}
