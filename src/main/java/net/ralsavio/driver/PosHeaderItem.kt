/*
 * Renders the "POS Deliveries" section header as a lazy-list item, with a count taken from
 * vm.posActive and the accent colour in place of the primary.
 */
package net.ralsavio.driver

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Sibling of [DeliveriesHeaderItem] for the "POS Deliveries" band. */
internal class PosHeaderItem(private val vm: DashboardViewModel) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionHeader("POS Deliveries", vm.posActive.size, Theme.accent)
    }
}
