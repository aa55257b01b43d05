package net.ralsavio.driver

import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AccountTest : Harness() {
    @Test fun signInChecksTheFormThenOpensTheDashboard() {
        launch().use {
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("not a host!")
            fields[1].performTextInput("driver")
            rule.onNodeWithText("Sign In").performClick()
            waitFor("Enter the restaurant's web address")
            fields[0].performTextReplacement("pizza")
            rule.onNodeWithText("Sign In").performClick()
            waitFor("Enter your username and password")
            assertTrue(stub.tokens.isEmpty())
            fields[2].performTextInput("wrong")
            rule.onNodeWithText("Sign In").performClick()
            waitFor("Wrong username or password")
            fields[2].performTextReplacement("secret")
            rule.onNodeWithText("Sign In").performClick()
            waitFor("Ann Archer")
            tab("Account")
            waitFor("Driver · Sample Kitchen\n$HOST")
        }
    }

    @Test fun onlineSwitchRollsBackWithoutSignalAndSignOutKeepsTheHost() {
        signIn()
        launch().use {
            tab("Account")
            waitFor("Dana Driver")
            rule.onNodeWithText("GO OFFLINE").performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "You're offline — no deliveries or tracking" }
            assertFalse(stub.online)
            stub.stop()
            rule.onNodeWithText("GO ONLINE").performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "Couldn't change status — check your connection" }
            rule.onNodeWithText("GO ONLINE").assertExists()
            stub.start()
            rule.onNodeWithText("GO ONLINE").performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "You're online — ready for deliveries" }
            assertTrue(stub.online)
            rule.onNodeWithText("Sign out").performClick()
            rule.onAllNodesWithText("Sign out").onLast().performClick()
            waitFor("Sign In")
            assertFalse(stub.online)
            assertNull(SessionStore.get(app).token)
            rule.onNodeWithText(HOST).assertExists()
        }
    }

    @Test fun updateIsFoundAtStartDownloadedAndHandedToTheInstaller() {
        stub.versionCode = 4
        stub.versionName = "1.3"
        signIn()
        launch().use {
            tab("Account")
            waitFor("· 1.3 available")
            rule.onNodeWithText("Update now").performClick()
            assertEquals(UpdateState.NeedsPermission, AppUpdater.state.value)
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, lastStartedActivity().action)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            rule.onNodeWithText("Update now").performClick()
            waitUntil { AppUpdater.state.value == UpdateState.None }
            assertEquals("application/vnd.android.package-archive", lastStartedActivity().type)
            assertArrayEquals(stub.apk, File(app.cacheDir, "update.apk").readBytes())
            stub.versionCode = 3
            rule.onNodeWithText("Check for updates").performClick()
            waitFor("· up to date")
        }
    }
}
