package net.ralsavio.driver

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/**
 * The content of the Active [LazyColumn], in emission order:
 *  1. pending banner (only when `pending` is not empty)            — item
 *  2. active header                                                — item
 *  3. location card (when permission is denied while online,
 *     or while tracking)                                           — item
 *  4. stats panel                                                  — item
 *  5. my active orders as [CardMode.ACTIVE] cards, or the empty
 *     state when there are none                                    — items / item
 *  6. the POS header and POS cards, only when there are POS orders — item + items
 */
class ActiveScreenContent(private val vm: DashboardViewModel) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        if (vm.pending.isNotEmpty()) {
            lazyColumn.item { PendingBannerItem(vm)(this) }
        }
        lazyColumn.item { DeliveriesHeaderItem(vm)(this) }
        // Both flags are read when the content is built, so the location card only appears or
        // disappears when this content is rebuilt.
        val tracking = LocationTracking.isTracking.value
        val showDisclosure = LocationTracking.permissionDenied.value && vm.isOnline
        if (showDisclosure || tracking) {
            // Shown for either reason; passing showDisclosure lets the card tell denial apart from
            // plain tracking.
            lazyColumn.item { LocationBannerItem(showDisclosure)(this) }
        }
        lazyColumn.item { StatsPanelItem(vm)(this) }
        // The empty state still shows when only POS orders exist below.
        if (vm.myActive.isEmpty()) {
            lazyColumn.item { EmptyRow("☕", "Nothing here yet.") }
        } else {
            // Lazy list keys must be unique across the whole column, so DeliveryKey and
            // PosDeliveryKey must not give equal keys.
            lazyColumn.items(vm.myActive, key = DeliveryKey) { o ->
                DeliveryCardView(o, CardMode.ACTIVE, vm)
            }
        }
        if (vm.posActive.isNotEmpty()) {
            lazyColumn.item { PosHeaderItem(vm)(this) }
            lazyColumn.items(vm.posActive, key = PosDeliveryKey) { o ->
                DeliveryCardView(o, CardMode.ACTIVE, vm)
            }
        }
    }
}
