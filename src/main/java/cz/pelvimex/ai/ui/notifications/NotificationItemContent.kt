/*
 * Looks up the notification at a list index and renders it as a NotificationCard.
 */
package cz.pelvimex.ai.ui.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.NotificationItem

@Composable
private fun LazyItemScope.NotificationItemContent(items: List<NotificationItem>, index: Int) {
    // The index must lie within items, or this lookup throws.
    val item = items[index]
    NotificationCard(item)
}
