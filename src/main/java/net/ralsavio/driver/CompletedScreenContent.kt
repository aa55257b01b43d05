/*
 * Adds the completed-deliveries section to a lazy list. A stats item always comes first. It is
 * followed by either a single empty-state item or one delivery card per entry in vm.completed.
 */
package net.ralsavio.driver

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle

// ─────────────────────────────────────────────────────────────────────────────
// CompletedScreen — header, then an empty state or one card per completed delivery
// ─────────────────────────────────────────────────────────────────────────────

fun LazyListScope.CompletedScreenContent(vm: DashboardViewModel) {
    item { CompletedStatsItem(vm) }
    if (vm.completed.isEmpty()) {
        item { EmptyState(Icons.Filled.CheckCircle, "No completed deliveries yet", "Completed deliveries will appear here.") }
    } else {
        // Keys each card with CompletedIdKey so list items keep their identity when the completed
        // list changes.
        items(vm.completed, key = CompletedIdKey) { delivery ->
            DeliveryCardView(item = delivery, mode = CardMode.COMPLETED, vm = vm)
        }
    }
}
