/*
 * Robolectric tests for the app's location and push services, checked against the fake restaurant
 * server reached through `stub`. The location tests build LocationService by hand and feed fixes
 * into its private callback through fix(). They then check what reached stub.locations, or whether
 * the service stopped. The push test calls DriverMessagingService's hooks directly and reads the
 * notification it posts.
 */
package net.ralsavio.driver

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.os.Bundle
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServicesTest : Harness() {
    /** A fix handed to the service's callback, as the fused location provider would. */
    private fun fix(service: LocationService, lat: Double, accuracy: Float) {
        // Reflection on the private field named "callback": renaming it, or changing its type from
        // LocationCallback, makes every location test fail before any assertion.
        val callback = LocationService::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(service)
        (callback as LocationCallback).onLocationResult(LocationResult.create(listOf(Location("fused").apply {
            latitude = lat
            // Longitude is fixed; only latitude and accuracy differ between fixes, so the posted
            // latitude shows which fix got through.
            longitude = -4.48
            this.accuracy = accuracy
        })))
    }

    @Test fun locationIsSharedWhileOnlineAndStopsOffline() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn()
        launch().use {
            waitFor("Ann Archer")
            // Signed in with fine-location permission granted, the launched app must have started
            // LocationService.
            val start = shadowOf(app).nextStartedService
            assertEquals(LocationService::class.java.name, start.component!!.className)
            // Built from the app's own intent, so the command path is the one the app uses.
            val service = Robolectric.buildService(LocationService::class.java, start).create().startCommand(0, 1).get()
            assertEquals(4201, shadowOf(service).lastForegroundNotificationId)
            fix(service, 54.0, 500f)
            // A 500 m fix, then a 10 m fix: single() below fails if the coarse fix is also posted.
            fix(service, 54.15, 10f)
            waitUntil { stub.locations.isNotEmpty() }
            assertEquals(54.15, stub.locations.single().getDouble("lat"), 0.0)
            tab("My Deliveries")
            waitFor("Sharing your location with Sample Kitchen")
            tab("Account")
            rule.onNodeWithText("GO OFFLINE").performClick()
            // Going offline must make the app stop LocationService.
            waitUntil { shadowOf(app).nextStoppedService?.component?.className == LocationService::class.java.name }
        }
    }

    @Test fun locationServiceStopsWhenTheServerSaysTrackingIsOff() {
        signIn()
        // With online false, the stub answers each posted location with tracking false, and the
        // service must then stop itself.
        stub.online = false
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()
        fix(service, 54.15, 10f)
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    /**
     * No permission is granted here, unlike the first test.
     */
    @Test fun withoutPermissionTheLocationBannerShows() {
        signIn()
        launch().use {
            tab("My Deliveries")
            waitFor("Location is off")
        }
    }

    @Test fun pushTokenRegistersWhileSignedInAndMessagesNotify() {
        val service = Robolectric.buildService(DriverMessagingService::class.java).create().get()
        // A token that arrives while signed out must never reach the server; only "signed-in" may
        // be registered.
        service.onNewToken("signed-out")
        signIn()
        service.onNewToken("signed-in")
        waitUntil { stub.pushTokens.isNotEmpty() }
        assertEquals(listOf("signed-in"), stub.pushTokens)
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("title", "New delivery")
            putString("body", "Douglas: 1 Marine Parade")
        }))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = nm.allNotifications.single()
        assertEquals("driver_alerts", n.channelId)
        assertEquals("New delivery", shadowOf(n).contentTitle)
        assertEquals("Douglas: 1 Marine Parade", shadowOf(n).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // With no orders, the app shows its empty list; launching it must also clear the earlier
        // notification.
        stub.orders.clear()
        launch().use {
            waitFor("No deliveries waiting")
            assertTrue(nm.allNotifications.isEmpty())
        }
    }
}
