/*
 * Holds the sign-in form as Compose state and performs the login. The host is normalised and the
 * credentials are checked before any request is made. On success, an ApiClient bound to that host
 * signs in, the session is saved, and the callback runs. isLoading and errorMessage can be set
 * only here, so the UI reads the outcome from them.
 */
package net.ralsavio.driver

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class LoginViewModel(
    private val session: SessionStore,
    private val api: ApiClient,
) : ViewModel() {

    /**
     * Prefilled with the host of the previous session.
     */
    var restaurant by mutableStateOf(session.lastHost)
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    fun login(onLoggedIn: () -> Unit) {
        val host = ApiClient.normaliseHost(restaurant)
        if (host == null) {
            errorMessage = "Enter the restaurant's web address, e.g. myrestaurant.ordering.example"
            return
        }
        // Only the username is trimmed, and the password is used exactly as typed.
        val user = username.trim()
        if (user.isEmpty() || password.isEmpty()) {
            errorMessage = "Enter your username and password"
            return
        }
        isLoading = true
        errorMessage = null

        viewModelScope.launch {
            try {
                // Sign in against the entered restaurant's host.
                val client = ApiClient(session, host)
                val result = client.login(user, password)
                // The normalised host is stored rather than the raw text the user typed.
                session.save(
                    token = result.token,
                    driverId = result.driverId,
                    driverName = result.driverName,
                    host = host,
                    restaurantName = ApiClient.restaurantName(host),
                )
                // Runs only after the session is saved.
                onLoggedIn()
            } catch (e: ApiException.Server) {
                errorMessage = e.message
            } catch (_: Exception) {
                errorMessage =
                    "Couldn't reach $host — check the restaurant's web address and your internet"
            } finally {
                // Resets even on failure or cancellation, so the form never stays locked.
                isLoading = false
            }
        }
    }
}
