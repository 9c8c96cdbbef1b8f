package cz.pelvimex.ai.ui.notifications

import cz.pelvimex.ai.data.api.NotificationItem

// Maps a list index to the key of the item at that index.
private fun notificationItemKeyAt(
    key: (NotificationItem) -> Any,
    items: List<NotificationItem>,
): (Int) -> Any = { key(items[it]) }
