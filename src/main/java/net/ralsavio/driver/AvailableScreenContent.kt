package net.ralsavio.driver

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable

/**
 * The content of the Available [LazyColumn], in emission order:
 *  1. [PendingBanner] (only when `pending.isNotEmpty()`)
 *  2. then branch on online state:
 *     • offline → [OfflineEmpty]; online but empty pool → [AvailableEmptyOnline];
 *       else → `items(pool, key = { it.id })` of pool cards.
 */
class AvailableScreenContent(private val vm: DashboardViewModel) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        if (vm.pending.isNotEmpty()) {
            lazyColumn.item { PendingBanner(vm) }
        }
        // Offline is checked first, so a non-empty pool stays hidden while offline.
        if (!vm.isOnline) {
            lazyColumn.item { OfflineEmpty() }
        } else if (vm.pool.isEmpty()) {
            lazyColumn.item { AvailableEmptyOnline() }
        } else {
            // Keys must be unique, so two pool orders with the same id would break the list.
            lazyColumn.items(vm.pool, key = { it.id }) { o ->
                DeliveryCardView(o, CardMode.POOL, vm)
            }
        }
    }
}

@Composable
fun OfflineEmpty() = EmptyRow("🌙", "You're offline. Go online in the Account tab to get deliveries.")

@Composable
fun AvailableEmptyOnline() = EmptyRow("☕", "No deliveries waiting right now.")
