/*
 * Launches signed out to check the sign-in form, then signs in and relaunches to check all four
 * tabs and the first seeded order.
 */
package net.ralsavio.driver

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : Harness() {
    @Test fun signedOutShowsSignInAndSignedInShowsTheFourTabs() {
        launch().use {
            rule.onNodeWithText("Sign In").assertExists()
            rule.onNodeWithText("Restaurant web address").assertExists()
        }
        signIn()
        launch().use {
            for (tab in listOf("Available", "My Deliveries", "Completed", "Account")) waitFor(tab)
            waitFor("Ann Archer")
        }
    }
}
