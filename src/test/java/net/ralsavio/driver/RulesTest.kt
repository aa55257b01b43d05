package net.ralsavio.driver

import com.sun.net.httpserver.HttpExchange
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.RestaurantStub

/** The rules the jobs rest on. */
class RulesTest : Harness() {
    private fun item(json: String) = DeliveryItem.fromJson(JSONObject(json))
    private val onlineCash = item("""{"id": 101, "do_id": 601, "order_number": "A-101", "payment_method": "cash"}""")
    private val posCash = item("""{"pos_id": 201, "daily_number": 12, "payment_method": "cash"}""")
    private fun pending(of: DeliveryItem, kind: String, at: Long = System.currentTimeMillis(), label: String = kind) =
        PendingAction(of.id, kind, of.onlineId, of.doId, of.posId, label = label, at = at)

    private inline fun <reified E : ApiException> failure(noinline call: suspend () -> Unit): String? {
        val e = runCatching { runBlocking { call() } }.exceptionOrNull()
        assertTrue("$e", e is E)
        return e!!.message
    }

    @Test fun normaliseHost() {
        assertEquals("pizza.restaurants.example", ApiClient.normaliseHost(" Pizza "))
        assertEquals("order.pizza.example", ApiClient.normaliseHost("https://order.pizza.example/menu?x=1"))
        assertNull(ApiClient.normaliseHost("not a host!"))
        assertNull(ApiClient.normaliseHost("https://"))
        assertNull(ApiClient.normaliseHost("-pizza.example"))
    }

    @Test fun collectFollowsThePaymentMethodAndTheOrderKind() {
        assertEquals(Collect.CASH, collectFor(onlineCash, "cash"))
        assertEquals(Collect.CARD, collectFor(onlineCash, "card_machine"))
        assertEquals(Collect.PAID, collectFor(onlineCash, "card"))
        assertEquals(Collect.PAID, collectFor(onlineCash, "stripe"))
        assertEquals(Collect.CARD, collectFor(posCash, "card"))
        assertEquals(Collect.EITHER, collectFor(posCash, null))
    }

    @Test fun paymentShowsTheLatestPendingSwitch() {
        PendingStore.save(app, listOf(pending(onlineCash, "card"), pending(posCash, "cash"), pending(posCash, "card"), pending(posCash, "release")))
        val vm = DashboardViewModel(ApiClient(SessionStore.get(app)), app)
        assertEquals("card_machine", vm.paymentFor(onlineCash))
        assertEquals("card", vm.paymentFor(posCash))
        assertEquals("", vm.paymentFor(item("""{"id": 5}""")))
    }

    @Test fun pendingStoreDropsExpiredEntriesAndACorruptQueue() {
        val now = System.currentTimeMillis()
        PendingStore.save(app, listOf(pending(onlineCash, "claim", now - 12 * 3_600_000L - 1), pending(posCash, "claim", now - 11 * 3_600_000L)))
        assertEquals(listOf(posCash.id), PendingStore.load(app).map { it.itemId })
        app.getSharedPreferences("driver_pending", 0).edit().putString("pending_actions", "[{oops").commit()
        assertTrue(PendingStore.load(app).isEmpty())
    }

    @Test fun flushSendsOldestFirstDropsRefusalsAndStopsWithoutSignal() {
        signIn()
        val ann = item("""{"id": 101, "order_number": "A-101"}""")
        val ben = item("""{"id": 102, "order_number": "A-102"}""")
        val gone = item("""{"id": 999, "order_number": "A-999"}""")
        val queue = listOf(pending(ann, "claim", label = "Claim A"), pending(gone, "claim", label = "Claim X"), pending(ben, "claim", label = "Claim B"))
        PendingStore.save(app, queue)
        stub.stop()
        val vm = DashboardViewModel(ApiClient(SessionStore.get(app)), app)
        runBlocking { vm.flushPending() }
        assertEquals(queue, PendingStore.load(app))
        stub.start()
        runBlocking { vm.flushPending() }
        assertEquals(listOf(101, 102), stub.active().map { it.id })
        assertTrue(vm.pending.isEmpty() && PendingStore.load(app).isEmpty())
        assertEquals("✓ Sent: Claim A, Claim B", vm.toast)
    }

    @Test fun mineParsesNumbersAsStringsNullsAndMissingLists() {
        val r = MineResponse.fromJson(JSONObject("""{"success": true, "pool": [{"id": "101", "total": "12.50",
            "delivery_charge": null, "customer_name": null, "stop": "2"}], "stats": {"deliveries": "3", "cash_total": "7.5"},
            "tips": [{"order_number": "A-1", "tip_amount": "2"}]}"""))
        val d = r.pool.single()
        assertEquals(DeliveryItem(101, null, null, null, null, null, null, null, null, 12.5, null, 0.0, null, null, null, 2), d)
        assertEquals("o-101", d.id)
        assertEquals("?", d.displayNumber)
        assertTrue(r.myActive.isEmpty() && r.completed.isEmpty() && r.posActive.isEmpty() && r.online)
        assertEquals(DriverStats(3, 7.5, 0.0, 0.0, 0.0), r.stats)
        assertEquals(2.0, r.tips.single().tipAmount, 0.0)
        assertEquals("12", posCash.displayNumber)
        assertEquals("pos-201", posCash.id)
    }

    @Test fun apiErrorsMapToTheirKinds() {
        val session = SessionStore.get(app)
        val api = ApiClient(session, HOST)
        failure<ApiException.Network> { api.fetchMine() }   // 401: no session token
        assertEquals("Wrong username or password", failure<ApiException.Server> { api.login("driver", "nope") })
        signIn()
        assertEquals("This delivery has already been taken", failure<ApiException.Server> { api.claim(999) })
        stub.disabledMessage = ""
        stub.appDisabled = true
        assertEquals("The Get Driver App isn't switched on for this restaurant.", failure<ApiException.AppDisabled> { api.fetchMine() })
        stub.stop()
        var status = 200
        val portal = object : RestaurantStub() {
            override fun handle(ex: HttpExchange) = ex.sendResponseHeaders(status, -1)
        }
        portal.start()
        try {
            failure<ApiException.Decoding> { api.fetchMine() }
            status = 500   // an error status with no body
            failure<ApiException.Network> { api.fetchMine() }
            failure<ApiException.Network> { api.login("driver", "secret") }
        } finally { portal.stop() }
    }

    @Test fun cleanAddressDropsALeadingAreaLabel() {
        assertEquals("1 Marine Parade", cleanAddress("Douglas: 1 Marine Parade"))
        assertEquals("1 Marine Parade, Douglas", cleanAddress("1 Marine Parade, Douglas"))
        assertEquals("1 Marine Parade, Douglas: ring twice", cleanAddress("1 Marine Parade, Douglas: ring twice"))
    }
}
