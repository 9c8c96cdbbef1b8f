/*
 * Defines the app's notification channel ids and creates all four channels with their names and
 * importance levels.
 */
package cz.pelvimex.ai.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import cz.pelvimex.ai.R

object HiroNotificationChannels {
    const val CHAT = "hiro_chat"
    const val GENERAL = "hiro_general"
    const val TRADING = "hiro_trading"
    const val CALLS = "hiro_calls"

    /**
     * Called before each notification is posted; recreating a channel whose id already exists
     * updates its name and description but keeps the importance already in effect.
     */
    fun ensureCreated(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val chat = NotificationChannel(
            CHAT,
            context.getString(R.string.notification_channel_chat),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        val general = NotificationChannel(
            GENERAL,
            context.getString(R.string.notification_channel_general),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        val trading = NotificationChannel(
            TRADING,
            context.getString(R.string.notification_channel_trading),
            NotificationManager.IMPORTANCE_HIGH,
        )
        // Calls use high importance with vibration so incoming call notifications alert the user
        // strongly.
        val calls = NotificationChannel(
            CALLS,
            "Hovory",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Příchozí Hivox hovory"
            enableVibration(true)
        }
        manager.createNotificationChannels(listOf(chat, general, trading, calls))
    }
}
