package net.ralsavio.driver

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DashboardViewModel(
    private val api: ApiClient,
    private val appContext: Context,
) : ViewModel() {

    var myActive by mutableStateOf(listOf<DeliveryItem>()); private set
    var pool by mutableStateOf(listOf<DeliveryItem>()); private set
    var posActive by mutableStateOf(listOf<DeliveryItem>()); private set
    var completed by mutableStateOf(listOf<DeliveryItem>()); private set
    var stats by mutableStateOf(DriverStats(0, 0.0, 0.0, 0.0, 0.0)); private set
    var tips by mutableStateOf(listOf<TipEntry>()); private set
    var toast by mutableStateOf<String?>(null)
    var busyId by mutableStateOf<String?>(null); private set
    var tipTarget by mutableStateOf<DeliveryItem?>(null)
    var isOnline by mutableStateOf(true); private set
    var isSwitching by mutableStateOf(false); private set
    /** Actions saved while offline, to be sent when signal returns. */
    var pending by mutableStateOf(PendingStore.load(appContext)); private set
    /** Set when the server reports the driver app as disabled. */
    var disabledMessage by mutableStateOf<String?>(null)

    // Pool ids we've already seen — used to spot newly appearing jobs for the
    // alert sound. Null until the first load so we don't beep on screen open.
    private var knownPoolKeys: Set<String>? = null

    private var flushing = false
    private var pollJob: Job? = null

    /** Start the 5-second auto-refresh. */
    fun startPolling() {
        // Cancels any earlier loop so that only one poll runs at a time.
        stopPolling()
        pollJob = viewModelScope.launch {
            // Flushing before loading lets the refreshed lists include the actions just sent.
            flushPending()
            load()
            while (true) {
                delay(5_000)
                flushPending()
                load()
            }
        }
    }

    fun stopPolling() { pollJob?.cancel(); pollJob = null }

    /** Refresh the lists from the server. */
    suspend fun load() {
        try {
            val r = api.fetchMine()
            disabledMessage = null
            myActive = r.myActive
            posActive = r.posActive
            completed = r.completed
            stats = r.stats
            tips = r.tips
            // While a switch is in flight, a poll must not overwrite the value switchOnline has
            // just set.
            if (!isSwitching) isOnline = r.online
            LocationTracking.update(appContext, isOnline)

            // Detect jobs that just appeared in the pool and alert on them.
            val currentKeys = r.pool.map { it.id }.toSet()
            val known = knownPoolKeys
            if (known != null) {
                val brandNew = r.pool.filter { !known.contains(it.id) }
                if (brandNew.isNotEmpty()) {
                    toast = if (brandNew.size == 1)
                        "New delivery: ${brandNew[0].deliveryAddress ?: ""}"
                    else "${brandNew.size} new deliveries available"
                    SoundService.playNewDeliveryAlert(appContext)
                }
            }
            // The first successful load only records the ids, so opening the screen never beeps.
            knownPoolKeys = currentKeys
            pool = r.pool

            // Pool empty → clear any delivery alert notifications still showing.
            if (pool.isEmpty()) DriverMessagingService.clearDeliveryAlerts(appContext)
        } catch (e: ApiException.AppDisabled) {
            disabledMessage = e.message
            myActive = emptyList(); posActive = emptyList(); pool = emptyList()
            completed = emptyList(); tips = emptyList(); stats = DriverStats(0, 0.0, 0.0, 0.0, 0.0)
            // Back to null so that, once the app is enabled again, the first load does not alert
            // on every job already in the pool.
            knownPoolKeys = null
            LocationTracking.update(appContext, false)
            DriverMessagingService.clearDeliveryAlerts(appContext)
        } catch (_: Exception) {
            // Silent on poll failures — keep whatever we already had
        }
    }

    /** Sends any saved actions, then re-syncs immediately. */
    fun refreshNow() { viewModelScope.launch { flushPending(); load() } }

    fun claim(item: DeliveryItem) =
        act(item, "claim", "Claim #${item.displayNumber}", "Delivery claimed! ✓")

    /** Mark this one as the driver's next stop. */
    fun goNext(item: DeliveryItem) = run(item) {
        api.goNext(item)
        toast = "Heading to ${item.customerName ?: "this customer"} next 🚗"
    }

    fun release(item: DeliveryItem) =
        act(item, "release", "Release #${item.displayNumber}", "Released back to pool")

    fun markDelivered(item: DeliveryItem) =
        act(item, "delivered", "Delivered #${item.displayNumber}", "Delivery completed! 🎉")
    fun switchToCard(item: DeliveryItem) =
        act(item, "card", "Card payment #${item.displayNumber}", "Changed to CARD — take it on the card machine 💳")
    fun switchToCash(item: DeliveryItem) =
        act(item, "cash", "Cash payment #${item.displayNumber}", "Changed to CASH — collect it in cash 💵")

    /** The payment method to SHOW on this delivery — applies a pending
     *  card/cash change on top of the last saved value so the badge updates
     *  instantly, before the server round-trip. */
    fun paymentFor(item: DeliveryItem): String {
        // The latest queued card or cash change wins, since a later tap overrides an earlier one.
        val last = pending.lastOrNull { it.itemId == item.id && (it.kind == "card" || it.kind == "cash") }
            ?: return item.paymentMethod ?: ""
        // A pending card change shows as "card" on POS orders and as "card_machine" on other
        // orders.
        return if (last.kind == "card") (if (item.isPos) "card" else "card_machine") else "cash"
    }

    fun pendingFor(item: DeliveryItem): PendingAction? = pending.lastOrNull { it.itemId == item.id }

    // Run a server action; if we can't reach the server, SAVE it and sync later.
    private fun act(item: DeliveryItem, kind: String, label: String, okToast: String, amount: Double = 0.0) {
        // The ids are copied now so that a queued action can be replayed later without the item.
        val p = PendingAction(item.id, kind, item.onlineId, item.doId, item.posId, amount, label)
        viewModelScope.launch {
            busyId = item.id
            try {
                perform(p)
                toast = okToast
                load()
            } catch (e: ApiException.Server) {
                toast = e.message            // server rejected the action
            } catch (e: ApiException.AppDisabled) {
                toast = e.message
            } catch (e: Exception) {
                // No signal — save locally and sync when back online.
                pending = pending + p
                PendingStore.save(appContext, pending)
                toast = "📶 No signal — saved. $label will send by itself."
            } finally { busyId = null }
        }
    }

    private suspend fun perform(p: PendingAction) {
        val pos = p.posId
        when {
            p.kind == "delivered" && pos != null -> api.deliverPos(pos)
            p.kind == "delivered"                -> api.delivered(p.doId!!)
            p.kind == "card" && pos != null      -> api.switchPosToCard(pos)
            p.kind == "card"                     -> api.switchToCard(p.doId!!)
            p.kind == "cash" && pos != null      -> api.switchPosToCash(pos)
            p.kind == "cash"                     -> api.switchToCash(p.doId!!)
            p.kind == "claim" && pos != null     -> api.claimPos(pos)
            p.kind == "claim"                    -> api.claim(p.onlineId!!)
            p.kind == "release" && pos != null   -> api.releasePos(pos)
            p.kind == "release"                  -> api.unclaim(p.doId!!)
            // any other kind is a no-op
        }
    }

    /** Send any saved actions whenever the connection is back. */
    suspend fun flushPending() {
        // Both the poll loop and refreshNow call this, so the flag keeps two flushes from sending
        // the same queued action twice.
        if (flushing || pending.isEmpty()) return
        flushing = true
        try {
            val done = mutableListOf<String>()
            // Actions are sent oldest first, one at a time, so the server sees them in the order
            // the driver tapped them.
            while (pending.isNotEmpty()) {
                val p = pending.first()
                try {
                    perform(p); done += p.label
                } catch (e: ApiException.Server) {
                    toast = "${p.label}: ${e.message}"   // server refused — drop it
                } catch (e: Exception) {
                    // Any failure other than a server refusal stops the flush and leaves this
                    // action and the ones after it queued for the next poll.
                    break                                // still offline — retry later
                }
                // Reached after a success or a server refusal, so refused actions are dropped
                // rather than retried.
                pending = pending.drop(1)
                // Saving after each action means a saved queue never resends anything already
                // handled.
                PendingStore.save(appContext, pending)
            }
            // Only successes are listed here, and this toast replaces any refusal toast shown
            // during the same flush.
            if (done.isNotEmpty()) toast = "✓ Sent: ${done.joinToString(", ")}"
        } finally { flushing = false }
    }

    /** "Add Tip" — ask the driver for the amount first. */
    fun startAddTip(item: DeliveryItem) { tipTarget = item }
    fun cancelAddTip() { tipTarget = null }
    fun submitTip(amount: Double) {
        val item = tipTarget ?: return
        // Cleared before the call starts, so the dialog closes and a second submit returns early.
        tipTarget = null
        run(item) { api.addTip(item, amount); toast = "Tip added 🎁" }
    }

    /** Go online / offline. Optimistic UI, then confirm with the server. */
    fun switchOnline(online: Boolean) {
        viewModelScope.launch {
            isSwitching = true
            isOnline = online
            try {
                api.setOnline(online)
                toast = if (online) "You're online — ready for deliveries"
                        else "You're offline — no deliveries or tracking"
            } catch (e: Exception) {
                // Rolls back the optimistic value when the server call fails.
                isOnline = !online
                toast = "Couldn't change status — check your connection"
            } finally { isSwitching = false }
            // Runs after isSwitching is reset, so the server's online value applies again.
            load()   // re-sync deliveries/pool to the new state
        }
    }

    suspend fun goOfflineQuietly() {
        // Failures are ignored; nothing is queued or shown.
        try { api.setOnline(false) } catch (_: Exception) {}
    }

    /**
     * Unlike act, a failure here is never queued; the driver has to retry by hand.
     */
    private fun run(item: DeliveryItem, action: suspend () -> Unit) {
        viewModelScope.launch {
            busyId = item.id
            try {
                action()
                load()
            } catch (e: ApiException.Server) {
                toast = e.message
            } catch (e: Exception) {
                toast = "No signal — please try again in a moment"
            } finally { busyId = null }
        }
    }
}
