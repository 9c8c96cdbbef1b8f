/*
 * Posts a high-priority, auto-cancelling notification about a trading signal change on the trading
 * channel. The channels are created before each post. Every call reuses one fixed ID, so a new
 * signal replaces the previous notification instead of stacking beside it.
 */
package cz.pelvimex.ai.push

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cz.pelvimex.ai.R

object TradingLocalNotifier {
    private const val NOTIFY_ID = 41_001

    fun notifySignalChange(context: Context, title: String, body: String) {
        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown.
        HiroNotificationChannels.ensureCreated(context)
        val notification = NotificationCompat.Builder(context, HiroNotificationChannels.TRADING)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFY_ID, notification)
    }
}
