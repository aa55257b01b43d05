package net.ralsavio.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The update `TextButton`'s label: "Update now" when an update is
 *  available, otherwise "Check for updates". */
internal class UpdateButtonLabel(private val upd: UpdateState) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Only Available reads "Update now". NeedsPermission still shows "Check for updates", even
        // though the click starts the update in that state.
        Text(
            if (upd is UpdateState.Available) "Update now" else "Check for updates",
            color = Theme.primary,
        )
    }
}
