package cz.pelvimex.ai.ui.notifications

import cz.pelvimex.ai.data.api.NotificationItem

// Maps a list index to the content type of the item at that index.
private fun notificationItemContentTypeAt(
    contentType: (NotificationItem?) -> Any?,
    items: List<NotificationItem>,
): (Int) -> Any? = { contentType(items[it]) }
