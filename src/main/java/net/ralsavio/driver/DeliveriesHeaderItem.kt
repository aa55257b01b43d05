package net.ralsavio.driver

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** List item with the "My Deliveries" section header and its count. */
internal class DeliveriesHeaderItem(private val vm: DashboardViewModel) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The count is vm.myActive.size, passed through unchanged. Zero is not special-cased here.
        SectionHeader("My Deliveries", vm.myActive.size, Theme.primary)
    }
}
