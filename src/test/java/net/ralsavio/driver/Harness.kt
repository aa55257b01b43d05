package net.ralsavio.driver

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
// Wider than 320dp, a text field in a dialog never gets idle under Robolectric (robolectric#8460).
@Config(qualifiers = "w320dp-h3000dp")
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

    @After fun stopStub() {
        // Compose applies state changes from the main looper; what a test leaves queued there is
        // dropped when Robolectric resets the looper, and later tests would never get idle.
        shadowOf(Looper.getMainLooper()).idle()
        stub.stop()
    }

    fun signIn() = SessionStore.get(app).save(stub.newToken(), stub.driverId, stub.driverName, HOST, stub.siteName)

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = rule.waitUntil(10_000) { has(text) }

    /** Waits for [condition], running what the main looper has been handed meanwhile. */
    fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()

    /** Taps [button] on the card of [customer]: the first such button below the customer's name. */
    fun tap(button: String, customer: String) {
        val top = top(customer)
        val i = rule.onAllNodesWithText(button).fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top > top }
        rule.onAllNodesWithText(button)[i].performClick()
    }

    fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** Orders the driver has claimed before the app starts, as stops 1, 2, ... */
    fun claimed(vararg ids: Int) = ids.forEachIndexed { i, id ->
        stub.orders.first { it.id == id }.apply { if (!pos) doId = 500 + id; stop = i + 1 }
    }

    fun lastStartedActivity(): Intent = shadowOf(app).nextStartedActivity

    /** The dashboard's next 5-second refresh. */
    fun nextRefresh() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        rule.waitForIdle()
    }

    companion object { const val HOST = "pizza.restaurants.example" }
}
