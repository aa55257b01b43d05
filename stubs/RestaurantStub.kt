// STAND-IN, not the real thing: a small working replacement of the restaurant's web API, which can't be had here.
// It serves only what the app calls (ApiClient, AppUpdater) from its own in-memory state, over HTTPS on
// 127.0.0.1:443 with the self-signed certificate that android-res.sh makes (target/tls/server.p12). The tests and
// the README's start command run it in-process; the JVM resolves the restaurant's host to this machine through
// src/test/hosts. Its data is set up in seed() and in the public fields below, which a test may change.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

open class RestaurantStub(private val keyStore: File = File("target/tls/server.p12")) {

    /** One order: an online order (id, do_id once claimed) or a phone / POS order (pos_id). */
    class Order(
        val id: Int,
        val pos: Boolean,
        val number: String,
        val customerName: String,
        val customerPhone: String,
        val address: String,
        val total: Double,
        var paymentMethod: String,
        val deliveryCharge: Double,
        val createdAt: String = now(),
    ) {
        var doId: Int? = null
        var stop: Int? = null
        var completedAt: String? = null
        val active get() = stop != null
    }

    class Tip(val order: Order, val amount: Double, val at: String)

    // ── Data (seed() fills it; a test may change any of it) ──────────────────
    var siteName = "Sample Kitchen"
    var username = "driver"
    var password = "secret"
    var driverId = 7
    var driverName = "Dana Driver"
    var appDisabled = false
    var disabledMessage = "The driver app is switched off for this restaurant."
    var versionCode = 3
    var versionName = "1.2"
    var versionNotes = ""
    var apk = ByteArray(4096) { it.toByte() }
    var online = true
    val orders = mutableListOf<Order>()
    val tips = mutableListOf<Tip>()
    val tokens = mutableSetOf<String>()
    val pushTokens = mutableListOf<String>()
    val locations = mutableListOf<JSONObject>()
    private var nextDoId = 500
    private var server: HttpsServer? = null

    init { seed() }

    private fun seed() {
        addPoolOrder(Order(101, false, "A-101", "Ann Archer", "07624 111111", "Douglas: 1 Marine Parade", 24.5, "cash", 3.0))
        addPoolOrder(Order(102, false, "A-102", "Ben Brook", "07624 222222", "Onchan: 2 Main Road", 18.0, "card_machine", 3.5))
        addPoolOrder(Order(103, false, "A-103", "Cat Cole", "07624 333333", "Ramsey: 3 Parliament Street", 31.2, "stripe", 4.0))
        addPoolOrder(Order(201, true, "12", "Dan Dale", "07624 444444", "Peel: 4 Shore Road", 15.75, "cash", 2.5))
    }

    @Synchronized fun addPoolOrder(o: Order): Order { orders += o; return o }
    @Synchronized fun newToken(): String = UUID.randomUUID().toString().also { tokens += it }
    @Synchronized fun pool() = orders.filter { !it.active && it.completedAt == null }
    @Synchronized fun active() = orders.filter { it.active }.sortedBy { it.stop }
    @Synchronized fun completed() = orders.filter { it.completedAt != null }

    fun start() {
        val pw = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, pw) }
        // The JDK's default TLS provider: an explicit "SunJSSE" context fails under Robolectric.
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
    }

    fun stop() { server?.stop(0); server = null }

    protected open fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val host = ex.requestHeaders.getFirst("Host")?.substringBefore(':') ?: "localhost"
        when (path) {
            "/api/app_settings.php" -> reply(ex, 200, JSONObject().put("data", JSONObject().put("site_name", siteName)))
            "/api/driver/app_version.php" -> reply(ex, 200, JSONObject().put("version_code", versionCode)
                .put("version_name", versionName).put("notes", versionNotes).put("apk_url", "https://$host/downloads/driver-$versionName.apk"))
            "/downloads/driver-$versionName.apk" -> {
                ex.sendResponseHeaders(200, apk.size.toLong())
                ex.responseBody.write(apk)
            }
            "/api/driver/deliveries.php" -> {
                val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString()) else JSONObject()
                val action = if (ex.requestMethod == "GET") query(ex)["action"] else body.optString("action")
                val token = ex.requestHeaders.getFirst("X-Driver-Auth")
                val answer = synchronized(this) {
                    when {
                        action == "login" -> login(body)
                        token == null || token !in tokens -> return reply(ex, 401, fail("Please sign in again"))
                        appDisabled -> JSONObject().put("success", false).put("app_disabled", true).put("error", disabledMessage)
                        else -> act(action, body)
                    }
                }
                reply(ex, 200, answer)
            }
            else -> reply(ex, 404, fail("Not found"))
        }
    }

    private fun login(b: JSONObject): JSONObject =
        if (b.optString("username") != username || b.optString("password") != password) fail("Wrong username or password")
        else ok().put("token", newToken()).put("driver_id", driverId).put("driver_name", driverName)

    private fun act(action: String?, b: JSONObject): JSONObject {
        val order = orders.firstOrNull { o ->
            if (o.pos) b.has("pos_id") && b.getInt("pos_id") == o.id
            else (b.has("do_id") && o.doId == b.getInt("do_id")) || (b.has("order_id") && o.id == b.getInt("order_id"))
        }
        val inPool = order != null && !order.active && order.completedAt == null
        return when (action) {
            "mine" -> mine()
            "set_online" -> { online = b.getBoolean("online"); ok() }
            "location" -> { locations += b; ok().put("tracking", online) }
            "register_push" -> { pushTokens += b.getString("token"); ok() }
            "claim", "claim_pos" -> if (order == null || !inPool) fail("This delivery has already been taken") else {
                if (!order.pos) order.doId = nextDoId++
                order.stop = active().size + 1
                ok()
            }
            else -> when {
                order == null || (!order.active && action != "add_tip") -> fail("Delivery not found")
                action == "unclaim" || action == "release_pos" -> { order.doId = null; order.stop = null; renumber(); ok() }
                action == "delivered" || action == "deliver_pos" -> { order.stop = null; order.completedAt = now(); renumber(); ok() }
                action == "switch_payment" -> { order.paymentMethod = "card_machine"; ok() }
                action == "switch_payment_pos" -> { order.paymentMethod = "card"; ok() }
                action == "switch_payment_cash" || action == "switch_payment_pos_cash" -> { order.paymentMethod = "cash"; ok() }
                action == "go_next" -> { order.stop = 0; renumber(); ok() }
                action == "add_tip" -> { tips += Tip(order, b.getDouble("tip_amount"), now()); ok() }
                else -> fail("Unknown action")
            }
        }
    }

    /** Stops 1, 2, ... in their current order. */
    private fun renumber() = active().forEachIndexed { i, o -> o.stop = i + 1 }

    private fun mine(): JSONObject {
        val done = completed().sortedByDescending { it.completedAt }
        val stats = JSONObject()
            .put("deliveries", done.size)
            .put("cash_total", done.filter { it.paymentMethod == "cash" }.sumOf { it.total })
            .put("card_total", done.filter { it.paymentMethod == "card" || it.paymentMethod == "card_machine" }.sumOf { it.total })
            .put("fuel_total", done.sumOf { it.deliveryCharge })
            .put("tips_week_total", tips.sumOf { it.amount })
        val tipList = tips.map {
            JSONObject().put("order_number", it.order.number).put("delivery_address", it.order.address)
                .put("order_total", it.order.total).put("tip_amount", it.amount).put("created_at", it.at)
        }
        return ok()
            .put("my_active", JSONArray(active().filter { !it.pos }.map(::json)))
            .put("pool", JSONArray(if (online) pool().map(::json) else emptyList()))
            .put("completed", JSONArray(done.map(::json)))
            .put("pos_active", JSONArray(active().filter { it.pos }.map(::json)))
            .put("stats", stats)
            .put("tips", JSONArray(tipList))
            .put("online", online)
    }

    private fun json(o: Order) = JSONObject().apply {
        if (o.pos) put("pos_id", o.id).put("daily_number", o.number.toInt())
        else put("id", o.id).put("order_number", o.number).put("do_id", o.doId)
        put("customer_name", o.customerName).put("customer_phone", o.customerPhone).put("delivery_address", o.address)
        put("total", o.total).put("payment_method", o.paymentMethod).put("delivery_charge", o.deliveryCharge)
        put("completed_at", o.completedAt).put("created_at", o.createdAt).put("stop", o.stop)
    }

    private fun ok() = JSONObject().put("success", true)
    private fun fail(error: String) = JSONObject().put("success", false).put("error", error)

    private fun query(ex: HttpExchange) = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }
}
