package cz.pelvimex.ai.ui.notifications

import cz.pelvimex.ai.data.api.NotificationItem

// Default content type of a list item: none.
private fun notificationItemContentType(item: NotificationItem?): Nothing? = null
