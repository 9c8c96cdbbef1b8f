/*
 * Pairs the notification items with an unread count, which is stored as its own value rather than
 * computed from the items.
 */
package cz.pelvimex.ai.data.api

data class NotificationInbox(
    val items: List<NotificationItem>,
    val unread: Int,
)
