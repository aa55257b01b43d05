package net.ralsavio.driver

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat

/**
 * Starts/stops the [LocationService] according to whether the driver has an
 * active delivery.
 */
object LocationTracking {

    /** True while the foreground service is running. */
    val isTracking = mutableStateOf(false)

    /** True when tracking was requested without location permission. */
    val permissionDenied = mutableStateOf(false)

    /**
     * Either permission is enough, so tracking may run with coarse location only.
     */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun update(context: Context, shouldTrack: Boolean) {
        val intent = Intent(context, LocationService::class.java)
        if (!shouldTrack) {
            // Only stops a service believed running; isTracking is set by the service itself.
            if (isTracking.value) context.stopService(intent)
            return
        }
        if (!hasPermission(context)) {
            permissionDenied.value = true
            return
        }
        permissionDenied.value = false
        // A failed start leaves isTracking false, so the next update call tries a fresh start.
        try {
            if (isTracking.value) {
                // Already running — send it a heartbeat instead.
                context.startService(intent.setAction(LocationService.ACTION_HEARTBEAT))
            } else {
                // The service must call startForeground soon after this; its onStartCommand does
                // so before requesting updates.
                ContextCompat.startForegroundService(context, intent)
            }
        } catch (_: Exception) {
            // Ignored: the service could not be started.
        }
    }
}
