/*
 * Sends the driver app's requests to a restaurant backend over HTTPS and turns the replies into
 * results or ApiException errors. Every call follows the same path: connection builds the request
 * with the session token, writeBody sends a JSON body, the status code is read, readBody drains
 * the reply, and then the JSON and its success flag are checked. The host and token are read from
 * SessionStore again on each request, so changes there apply to the next call. The companion
 * helpers work from a host string alone and need no instance.
 */
package net.ralsavio.driver

import android.location.Location
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Driver API client.
 *
 * Talks to the restaurant's /api/driver/deliveries.php. The host is
 * hostOverride when given, otherwise SessionStore.restaurantHost.
 */
class ApiClient(
    private val session: SessionStore,
    private val hostOverride: String? = null,
) {

    companion object {
        /**
         * Always builds an https URL; there is no plain-http path.
         */
        fun siteUrl(host: String) = "https://$host"

        /**
         * Normalises a typed restaurant name or address into a host name.
         * A bare word gets the default domain appended; a full domain is
         * taken as-is. Returns null if the result isn't a valid host.
         */
        fun normaliseHost(raw: String): String? {
            var s = raw.trim().lowercase()
            if (s.startsWith("https://")) s = s.removePrefix("https://")
            if (s.startsWith("http://"))  s = s.removePrefix("http://")
            // Drops any path or query and trims leading and trailing dots, so input such as "..."
            // ends up empty and returns null.
            s = s.substringBefore('/').substringBefore('?').trim('.')
            if (s.isEmpty()) return null
            // Only a dotless name gets the default domain; "pizza.com" is kept exactly as typed.
            if (!s.contains('.')) s += ".restaurants.example"
            // Each dot-separated label must start and end with a letter or digit, with hyphens
            // only inside, and there must be at least two labels; "-abc.com", "a_b.com" and
            // "host:8080" are all rejected.
            val re = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")
            return if (re.matches(s)) s else null
        }

        /** GET /api/app_settings.php → site_name. Runs on IO; returns "" on any failure. */
        suspend fun restaurantName(host: String): String = withContext(Dispatchers.IO) {
            try {
                val conn = (URL("${siteUrl(host)}/api/app_settings.php").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 10000
                }
                // A non-200 reply yields "" without reading its body.
                if (conn.responseCode != 200) return@withContext ""
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(text)
                // Accepts three reply shapes: settings under "data", under "settings", or at the
                // top level.
                val data = root.optJSONObject("data") ?: root.optJSONObject("settings") ?: root
                // site_name wins; restaurant_name is used only when site_name is absent.
                data.optString("site_name", data.optString("restaurant_name", "")).trim()
            } catch (_: Exception) { "" }
        }
    }

    /**
     * Recomputed on every access; a fixed hostOverride takes priority over whatever host the
     * session currently holds.
     */
    private val base: String get() {
        val host = hostOverride ?: session.restaurantHost.value
        return "${siteUrl(host)}/api/driver/deliveries.php"
    }

    private fun connection(action: String, isGet: Boolean = false): HttpURLConnection {
        // The action goes in the query string only for GET; POST callers must put "action" in the
        // JSON body themselves.
        val url = if (isGet) "$base?action=$action" else base
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = if (isGet) "GET" else "POST"
            setRequestProperty("Content-Type", "application/json")
            // Identifies the client platform and version to the backend.
            setRequestProperty("X-Driver-App", "android/1.2")
            // The auth header is added only when the session has a token, so login runs without
            // it.
            session.token?.let { setRequestProperty("X-Driver-Auth", it) }
            connectTimeout = 15_000
            readTimeout = 15_000
        }
    }

    /**
     * org.json's put drops a key whose value is null, so null parameters are left out of the body
     * rather than sent as null.
     */
    private fun writeBody(conn: HttpURLConnection, params: Map<String, Any?>) {
        conn.doOutput = true
        val json = JSONObject()
        for ((k, v) in params) {
            json.put(k, v)
        }
        OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
    }

    private fun readBody(conn: HttpURLConnection): String {
        // Reading the status code sends the request, so writeBody must run before this.
        val code = conn.responseCode
        // Non-2xx responses have their body on errorStream, not inputStream; it is null when the
        // error has no body.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        return stream?.bufferedReader()?.use { it.readText() } ?: ""
    }

    // ── Auth ─────────────────────────────────────────────────────────────

    suspend fun login(username: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val conn = connection("login")
        writeBody(conn, mapOf(
            "action" to "login",
            "username" to username,
            "password" to password,
        ))
        // The body is read even on failure, but any non-200 status becomes ApiException.Network
        // and the server's error text is discarded.
        val code = conn.responseCode
        val text = readBody(conn)
        if (code != 200) throw ApiException.Network()
        val root = try { JSONObject(text) } catch (_: Exception) { throw ApiException.Decoding() }
        // A reply with no "success" field counts as a failure.
        if (!root.optBoolean("success", false)) {
            throw ApiException.Server(root.optString("error", "Invalid username or password"))
        }
        // A missing token or driver_name makes getString throw JSONException, which is not wrapped
        // in ApiException; driver_id defaults to 0.
        LoginResult(
            token = root.getString("token"),
            driverId = root.optInt("driver_id", 0),
            driverName = root.getString("driver_name"),
        )
    }

    // ── Fetch ────────────────────────────────────────────────────────────

    suspend fun fetchMine(): MineResponse = withContext(Dispatchers.IO) {
        val conn = connection("mine", isGet = true)
        val code = conn.responseCode
        val text = readBody(conn)
        if (code != 200) throw ApiException.Network()
        val root = try { JSONObject(text) } catch (_: Exception) { throw ApiException.Decoding() }
        // app_disabled is checked before the payload is parsed, and a blank error message is
        // replaced by the built-in text.
        if (root.optBoolean("app_disabled")) {
            throw ApiException.AppDisabled(
                root.optString("error").ifBlank {
                    "The Get Driver App isn't switched on for this restaurant."
                }
            )
        }
        MineResponse.fromJson(root)
    }

    // ── Generic POST helper ──────────────────────────────────────────────

    private suspend fun post(action: String, params: Map<String, Any?> = emptyMap()) =
        withContext(Dispatchers.IO) {
            val conn = connection(action)
            // The action is added last, so it overwrites any "action" entry in params.
            writeBody(conn, params.toMutableMap().apply { put("action", action) })
            val code = conn.responseCode
            val text = readBody(conn)
            // Same order as login: status check, then JSON parse, then success flag, each failing
            // with its own exception type.
            if (code != 200) throw ApiException.Network()
            val root = try { JSONObject(text) } catch (_: Exception) { throw ApiException.Decoding() }
            if (!root.optBoolean("success", false)) {
                throw ApiException.Server(root.optString("error", "Failed"))
            }
        }

    // ── Online order actions ─────────────────────────────────────────────
    suspend fun claim(orderId: Int)            = post("claim", mapOf("order_id" to orderId))
    /**
     * Claiming uses the order's order_id, but unclaim and delivered use the do_id.
     */
    suspend fun unclaim(doId: Int)             = post("unclaim", mapOf("do_id" to doId))
    suspend fun delivered(doId: Int)           = post("delivered", mapOf("do_id" to doId))

    // ── POS actions ──────────────────────────────────────────────────────
    suspend fun claimPos(posId: Int)           = post("claim_pos", mapOf("pos_id" to posId))
    /**
     * POS orders are identified by pos_id in every request.
     */
    suspend fun releasePos(posId: Int)         = post("release_pos", mapOf("pos_id" to posId))
    suspend fun deliverPos(posId: Int)         = post("deliver_pos", mapOf("pos_id" to posId))

    // ── Per-order payment method switch (card / cash); POS variants take
    //    a pos_id ──────────────────────────────────────────────────────────
    suspend fun switchToCard(doId: Int)        = post("switch_payment", mapOf("do_id" to doId))
    /**
     * The card and cash switches differ only in their action name; neither sends a payment field.
     */
    suspend fun switchToCash(doId: Int)        = post("switch_payment_cash", mapOf("do_id" to doId))
    suspend fun switchPosToCard(posId: Int)    = post("switch_payment_pos", mapOf("pos_id" to posId))
    suspend fun switchPosToCash(posId: Int)    = post("switch_payment_pos_cash", mapOf("pos_id" to posId))

    // ── Location ─────────────────────────────────────────────────────────
    /** Returns the backend's "tracking" flag (true if absent): whether
     *  it still wants location updates. */
    suspend fun sendLocation(loc: Location): Boolean = withContext(Dispatchers.IO) {
        val conn = connection("location")
        val params = mutableMapOf<String, Any?>(
            "action" to "location",
            "lat"    to loc.latitude,
            "lng"    to loc.longitude,
            "accuracy" to loc.accuracy.toDouble(),
        )
        // Heading and speed are sent only when the fix carries them; Float values are widened to
        // Double for the JSON body.
        if (loc.hasBearing()) params["heading"] = loc.bearing.toDouble()
        if (loc.hasSpeed())   params["speed"]   = loc.speed.toDouble()
        writeBody(conn, params)
        val code = conn.responseCode
        val text = readBody(conn)
        if (code != 200) throw ApiException.Network()
        val root = try { JSONObject(text) } catch (_: Exception) { throw ApiException.Decoding() }
        // A reply without a "tracking" field reads as true, and the success flag is not checked
        // here.
        root.optBoolean("tracking", true)
    }

    // ── Go to next stop (sequential) ─────────────────────────────────────
    /** Marks the given stop as the driver's next one. */
    suspend fun goNext(item: DeliveryItem) {
        // A POS item sends its posId under pos_id and ignores doId; any other item sends its doId
        // under do_id.
        val params = if (item.isPos) mapOf("pos_id" to item.posId) else mapOf("do_id" to item.doId)
        post("go_next", params)
    }

    // ── Online / offline toggle ──────────────────────────────────────────
    /** Sets the driver's online status. */
    suspend fun setOnline(online: Boolean) = post("set_online", mapOf("online" to online))

    // ── Push token registration ──────────────────────────────────────────
    /** Sends this device's push token to the backend. */
    suspend fun registerPush(token: String) =
        post("register_push", mapOf("token" to token, "platform" to "android"))

    // ── Tip ──────────────────────────────────────────────────────────────
    /** Adds a tip to the given online or POS order. */
    suspend fun addTip(item: DeliveryItem, amount: Double) {
        // The tip is sent exactly as given, with no rounding or range check.
        val params =
            if (item.isPos) mapOf("pos_id" to item.posId, "tip_amount" to amount)
            else            mapOf("do_id" to item.doId,   "tip_amount" to amount)
        post("add_tip", params)
    }
}
