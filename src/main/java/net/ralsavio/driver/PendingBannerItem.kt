/*
 * Wraps PendingBanner(vm) as the content lambda of a lazy-list item, and does not use the
 * LazyItemScope it receives.
 */
package net.ralsavio.driver

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** List item that shows the [PendingBanner]. */
internal class PendingBannerItem(private val vm: DashboardViewModel) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PendingBanner(vm)
    }
}
