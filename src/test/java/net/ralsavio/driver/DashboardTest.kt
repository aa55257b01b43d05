package net.ralsavio.driver

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubs.RestaurantStub

class DashboardTest : Harness() {
    @Test fun liveRefreshAlertsOnNewJobsAndFollowsTheAppSwitch() {
        var sounds = 0
        ShadowMediaPlayer.setCreateListener { _, _ -> sounds++ }
        signIn()
        launch().use {
            waitFor("Ann Archer")
            assertEquals(0, sounds)
            stub.addPoolOrder(RestaurantStub.Order(104, false, "A-104", "Eve Ellis", "07624 555555", "Laxey: 5 New Road", 12.0, "cash", 3.0))
            nextRefresh()
            waitFor("Eve Ellis")
            waitUntil { ShadowToast.getTextOfLatestToast() == "New delivery: Laxey: 5 New Road" }
            assertEquals(1, sounds)
            stub.appDisabled = true
            nextRefresh()
            waitFor(stub.disabledMessage)
            assertFalse(has("Ann Archer"))
            stub.appDisabled = false
            nextRefresh()
            waitFor("Ann Archer")
        }
    }

    @Test fun claimMovesOnlineAndPhoneOrdersToMyDeliveries() {
        signIn()
        launch().use {
            waitFor("Ann Archer")
            tap("Claim", "Ann Archer")
            waitUntil { stub.active().map { it.id } == listOf(101) }
            waitUntil { !has("Ann Archer") }
            tap("Claim", "Dan Dale")
            waitUntil { stub.active().map { it.id } == listOf(101, 201) }
            tab("My Deliveries")
            waitFor("Ann Archer")
            waitFor("📞 Phone · 12")
            rule.onNodeWithText("STOP 1 · NOW").assertExists()
        }
    }

    @Test fun availableTabShowsOfflineAndEmptyPoolStates() {
        signIn()
        stub.online = false
        launch().use {
            waitFor("You're offline")
            stub.online = true
            stub.orders.clear()
            nextRefresh()
            waitFor("No deliveries waiting")
        }
    }

    @Test fun myDeliveriesGoNextReleaseAndDelivered() {
        claimed(101, 102, 201)
        signIn()
        launch().use {
            tab("My Deliveries")
            waitFor("Dan Dale")
            rule.onNodeWithText("MY DELIVERIES").assertExists()
            tap("Go here next", "Ben Brook")
            waitUntil { top("Ben Brook") < top("Ann Archer") }
            assertEquals(listOf(102, 101, 201), stub.active().map { it.id })
            tap("Release", "Ann Archer")
            waitUntil { !has("Ann Archer") }
            assertTrue(stub.pool().any { it.id == 101 })
            tap("Delivered", "Dan Dale")
            waitUntil { !has("Dan Dale") }
            assertEquals(listOf(201), stub.completed().map { it.id })
            rule.onNodeWithText("€15.75").assertExists()   // the cash tile
        }
    }

    @Test fun cashCardSwitchAsksFirst() {
        claimed(101)
        signIn()
        launch().use {
            tab("My Deliveries")
            waitFor("COLLECT €24.50 IN CASH")
            rule.onNodeWithText("Customer pays by card instead?").performClick()
            rule.onNodeWithText("Not yet").performClick()
            rule.onNodeWithText("Customer pays by card instead?").performClick()
            assertEquals("cash", stub.orders[0].paymentMethod)
            rule.onNodeWithText("Yes, card").performClick()
            waitFor("TAKE €24.50 ON THE CARD MACHINE")
            assertEquals("card_machine", stub.orders[0].paymentMethod)
            rule.onAllNodesWithText("CARD").assertCountEquals(2)   // the badge and the stats tile
        }
    }

    @Test fun tipTakesACommaAndOnlyAmountsAboveZero() {
        claimed(102)
        signIn()
        launch().use {
            tab("My Deliveries")
            waitFor("Ben Brook")
            rule.onNodeWithText("Tip").performClick()
            rule.onNodeWithText("Save").assertIsNotEnabled()
            rule.onNode(hasSetTextAction()).performTextInput("0")
            rule.onNodeWithText("Save").assertIsNotEnabled()
            rule.onNode(hasSetTextAction()).performTextReplacement("2,50")
            rule.onNodeWithText("Save").assertIsEnabled().performClick()
            waitFor("€2.50")
            assertEquals(2.5, stub.tips.single().amount, 0.0)
        }
    }

    @Test fun completedTabShowsStatsAndDeliveredTime() {
        stub.orders[1].completedAt = "2026-12-17 14:05:00"
        signIn()
        launch().use {
            tab("Completed")
            waitFor("Delivered 14:05")
            rule.onNodeWithText("Ben Brook").assertExists()
            rule.onNodeWithText("TIPS (WEEK)").assertExists()
            rule.onNodeWithText("€3.50").assertExists()   // the petrol tile
        }
    }

    @Test fun actionWithoutSignalIsSavedAndSentLater() {
        signIn()
        launch().use {
            waitFor("Ann Archer")
            stub.stop()
            tap("Claim", "Ann Archer")
            waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("📶 No signal — saved. Claim #A-101") == true }
            waitFor("Claim #A-101 is waiting and will send by itself")
            waitFor("Claim #A-101 will send by itself when you have signal")
        }
        assertEquals(1, PendingStore.load(app).size)
        stub.start()
        launch().use {
            waitUntil { stub.active().map { it.id } == listOf(101) }
            waitUntil { ShadowToast.getTextOfLatestToast() == "✓ Sent: Claim #A-101" }
            assertTrue(PendingStore.load(app).isEmpty())
        }
    }

    @Test fun callAndNavigate() {
        signIn()
        launch().use {
            waitFor("Ann Archer")
            tap("Call", "Ann Archer")
            assertEquals(Intent.ACTION_DIAL, lastStartedActivity().action)
            tap("Navigate", "Ann Archer")
            val maps = lastStartedActivity()
            assertEquals(Intent.ACTION_VIEW, maps.action)
            assertEquals("1 Marine Parade, Isle of Man", maps.data!!.getQueryParameter("query"))
        }
    }
}
