/*
 * Renders an error message as a single lazy-list item of plain text coloured with hiroError.
 */
package cz.pelvimex.ai.ui.learning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.hiroError

@Composable
internal fun LazyItemScope.ErrorItem(text: String) {
    Text(text, color = hiroError)
}
