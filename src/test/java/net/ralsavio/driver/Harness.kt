package net.ralsavio.driver

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.RestaurantStub

/** The app against the stub restaurant server, started the way a driver starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
abstract class Harness {
    @get:Rule val rule = createEmptyComposeRule()
    val stub = RestaurantStub()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startStub() {
        // Robolectric keeps the app's singletons between tests.
        SessionStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        LocationTracking.isTracking.value = false
        LocationTracking.permissionDenied.value = false
        AppUpdater.state.value = UpdateState.None
        stub.start()
    }

    @After fun stopStub() = stub.stop()

    fun signIn() = SessionStore.get(app).save(stub.newToken(), stub.driverId, stub.driverName, HOST, stub.siteName)

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = rule.waitUntil(10_000) { has(text) }

    fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    /** The dashboard's next 5-second refresh. */
    fun nextRefresh() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        rule.waitForIdle()
    }

    companion object { const val HOST = "pizza.restaurants.example" }
}
