/*
 * Draws the stats panel from the view model, then a 4 dp spacer, within a lazy list item scope.
 */
package net.ralsavio.driver

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.CompletedStatsItem(vm: DashboardViewModel) {
    StatsPanel(vm)
    // The spacer only adds height and draws nothing.
    Spacer(Modifier.height(4.dp))
}
