/*
 * One notification; message, kind and creation time may be null.
 */
package cz.pelvimex.ai.data.api

data class NotificationItem(
    val id: String,
    val title: String,
    val message: String?,
    val kind: String?,
    val createdAt: String?,
    val read: Boolean,
)
