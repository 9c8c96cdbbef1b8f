/*
 * Adds one lazy-list item that shows the given error message as text in the error colour.
 */
package cz.pelvimex.ai.ui.notifications

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import cz.pelvimex.ai.ui.theme.HiroError

internal fun LazyListScope.NotificationErrorItem(err: String) {
    item {
        Text(
            err,
            color = HiroError,
        )
    }
}
