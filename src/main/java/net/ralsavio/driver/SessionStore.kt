/*
 * Keeps the driver's login session and restaurant host in private shared preferences and mirrors
 * them into Compose state, which is read once at construction. save writes every field and marks
 * the session logged in. logout clears everything except the last host. get() hands out one shared
 * instance per process.
 */
package net.ralsavio.driver

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Persists auth session + active restaurant host in SharedPreferences.
 */
class SessionStore private constructor(context: Context) {
    /**
     * Uses the application context, so the singleton keeps no reference to the context its caller
     * passed in.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("driver_session", Context.MODE_PRIVATE)

    var isLoggedIn: MutableState<Boolean> = mutableStateOf(!token.isNullOrEmpty())
        private set

    var driverName: MutableState<String>  = mutableStateOf(prefs.getString(KEY_NAME, "") ?: "")
        private set
    var driverId: MutableState<Int>    = mutableStateOf(prefs.getInt(KEY_ID, 0))
        private set
    var restaurantHost: MutableState<String>  = mutableStateOf(prefs.getString(KEY_HOST, "") ?: "")
        private set
    var restaurantName: MutableState<String>  = mutableStateOf(prefs.getString(KEY_RNAME, "") ?: "")
        private set

    /**
     * A stored empty string counts as no token.
     */
    val token: String?
        get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotEmpty() }

    val lastHost: String
        get() = prefs.getString(KEY_LAST_HOST, "") ?: ""

    fun save(token: String, driverId: Int, driverName: String, host: String, restaurantName: String) {
        // apply() persists asynchronously, while the state values below change at once.
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_NAME, driverName)
            .putInt(KEY_ID, driverId)
            .putString(KEY_HOST, host)
            .putString(KEY_RNAME, restaurantName)
            .putString(KEY_LAST_HOST, host)
            .apply()
        this.driverId.value    = driverId
        this.driverName.value  = driverName
        this.restaurantHost.value  = host
        this.restaurantName.value  = restaurantName
        this.isLoggedIn.value  = true
    }

    fun logout() {
        // Read before clear() wipes it, then written back in the same edit so it survives logout.
        val lastHost = lastHost
        prefs.edit().clear().putString(KEY_LAST_HOST, lastHost).apply()
        restaurantHost.value = ""
        restaurantName.value = ""
        driverId.value = 0
        driverName.value = ""
        isLoggedIn.value = false
    }

    companion object {
        private const val KEY_TOKEN     = "driver_auth_token"
        private const val KEY_NAME      = "driver_name"
        private const val KEY_ID        = "driver_id"
        private const val KEY_HOST      = "restaurant_host"
        private const val KEY_RNAME     = "restaurant_name"
        private const val KEY_LAST_HOST = "last_restaurant_host"

        @Volatile private var instance: SessionStore? = null
        /**
         * Double-checked locking on the volatile field creates at most one instance. Context
         * arguments after the first call are ignored.
         */
        fun get(context: Context): SessionStore =
            instance ?: synchronized(this) {
                instance ?: SessionStore(context).also { instance = it }
            }
    }
}
