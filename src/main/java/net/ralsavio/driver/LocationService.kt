/*
 * Runs a foreground service that receives fused-location fixes, drops imprecise ones and uploads
 * the rest through ApiClient, throttled by lastSentAt. A plain start shows the ongoing
 * notification and then registers for updates, while a later start carrying ACTION_HEARTBEAT only
 * re-sends the stored lastLocation if nothing was sent for a minute. The location callback and
 * onStartCommand both read and write lastLocation and lastSentAt, while uploads run on an IO
 * coroutine scope. A refused upload stops the service, and onDestroy unregisters the callback,
 * cancels pending uploads and clears LocationTracking.isTracking.
 */
package net.ralsavio.driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that shares the driver's position with the restaurant's
 * API while tracking is on, posting location fixes as they arrive.
 */
class LocationService : Service() {

    companion object {
        const val ACTION_HEARTBEAT = "net.ralsavio.driver.LOCATION_HEARTBEAT"
        private const val CHANNEL_ID = "delivery_tracking"
        private const val NOTIFICATION_ID = 4201
        /**
         * Both the upload throttle and the update interval requested from the location client use
         * this value.
         */
        private const val MIN_SEND_MS = 20_000L
        /**
         * A heartbeat re-sends the stored position only when the last send is at least this old.
         */
        private const val HEARTBEAT_MS = 60_000L
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val api by lazy { ApiClient(SessionStore.get(applicationContext)) }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            // Fixes with an accuracy radius over 200 m are discarded outright and do not replace
            // lastLocation. For example, if a fix is sent at 0 s, one at 15 s is only stored, and
            // one at 25 s is sent.
            if (loc.accuracy > 200f) return
            lastLocation = loc
            if (System.currentTimeMillis() - lastSentAt >= MIN_SEND_MS) send(loc)
        }
    }

    private var lastLocation: Location? = null
    private var lastSentAt = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The heartbeat path skips startInForeground and startUpdates, and does nothing if no fix
        // has been kept yet.
        if (intent?.action == ACTION_HEARTBEAT) {
            // Re-send the last known position if nothing has been sent for a while.
            lastLocation?.let { if (System.currentTimeMillis() - lastSentAt >= HEARTBEAT_MS) send(it) }
            // START_NOT_STICKY means the system will not recreate the service by itself after
            // killing it.
            return START_NOT_STICKY
        }
        startInForeground()
        startUpdates()
        return START_NOT_STICKY
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Delivery tracking",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "Shown while your location is shared during a delivery" }
        )

        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Falls back to a generic name when the stored restaurant name is empty.
        val name = SessionStore.get(this).restaurantName.value.ifEmpty { "The restaurant" }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle("Sharing your location")
            .setContentText("$name can see you on the map while you're online")
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // From Android Q onward the service is declared as a location-type foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun startUpdates() {
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, MIN_SEND_MS)
            .setMinUpdateDistanceMeters(50f)
            .setMinUpdateIntervalMillis(MIN_SEND_MS)
            .build()
        // Clears any earlier registration of this callback before requesting, so a repeated
        // non-heartbeat start keeps a single registration with the current request.
        client.removeLocationUpdates(callback)
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        // The callback is delivered on the main looper, so send() is called from the main thread.
        LocationTracking.isTracking.value = true
    }

    private fun send(loc: Location) {
        // The timestamp is set before the upload runs, so a failed or slow upload still holds back
        // the next send for MIN_SEND_MS.
        lastSentAt = System.currentTimeMillis()
        scope.launch {
            // Any exception counts as accepted, so only an explicit false from sendLocation ends
            // tracking.
            val accepted = try {
                api.sendLocation(loc)
            } catch (_: Exception) {
                // Transient errors shouldn't stop the service.
                true
            }
            // The backend refused the location; stop tracking.
            if (!accepted) {
                // stopSelf leads to onDestroy, which unregisters updates and resets the tracking
                // flag.
                stopSelf()
            }
        }
    }

    override fun onDestroy() {
        client.removeLocationUpdates(callback)
        scope.cancel()
        LocationTracking.isTracking.value = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
