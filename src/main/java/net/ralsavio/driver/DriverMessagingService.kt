/*
 * Handles Firebase Cloud Messaging callbacks for the driver app. A refreshed push token is sent to
 * the backend only when a session token is stored. Each incoming message is shown as a
 * high-priority notification that reopens MainActivity. Every alert is posted on the single
 * "driver_alerts" channel, and clearDeliveryAlerts relies on that channel to find the alerts to
 * dismiss.
 */
package net.ralsavio.driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DriverMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val store = SessionStore.get(applicationContext)
        // Without a stored session token there is no signed-in driver to register, so the new push
        // token is not sent.
        if (store.token == null) return
        // The network call runs in an IO coroutine instead of on the callback's thread, and any
        // exception is swallowed without a retry.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ApiClient(store).registerPush(token)
            } catch (_: Exception) {
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Fields from the notification payload take priority over data fields; a data-only message
        // without a title falls back to the fixed app name.
        val title = message.notification?.title ?: message.data["title"] ?: "Get Driver App"
        val body = message.notification?.body ?: message.data["body"] ?: ""
        showNotification(title, body)
    }

    private fun showNotification(title: String, body: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Android accepts re-creating an existing channel, so calling this on every message keeps
        // a single channel; the vibration pattern waits 0 ms, vibrates 400 ms, pauses 200 ms and
        // vibrates 400 ms.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Delivery Alerts",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 400, 200, 400)
        }
        nm.createNotificationChannel(channel)

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means all alerts share one PendingIntent to
        // MainActivity; FLAG_IMMUTABLE keeps other apps from changing the intent.
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setColor(0xFFE8590C.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The current time truncated to Int serves as the notification ID, so each alert is posted
        // separately instead of replacing the previous one.
        nm.notify(System.currentTimeMillis().toInt(), n)
    }

    companion object {
        const val CHANNEL_ID = "driver_alerts"

        /** Dismiss every outstanding delivery-alert notification. */
        fun clearDeliveryAlerts(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Matches alerts by channel because their time-based IDs are not stored anywhere;
            // cancel is given each alert's tag and ID.
            nm.activeNotifications
                .filter { it.notification.channelId == CHANNEL_ID }
                .forEach { nm.cancel(it.tag, it.id) }
        }
    }
}
