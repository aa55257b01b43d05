package net.ralsavio.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The update `TextButton`'s label: "Update now" when a tap starts the
 *  update (available, or waiting for install permission), otherwise
 *  "Check for updates". */
internal class UpdateButtonLabel(private val upd: UpdateState) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reads "Update now" in the states where the click starts the update (UpdateCheckClick).
        Text(
            if (upd is UpdateState.Available || upd == UpdateState.NeedsPermission) "Update now" else "Check for updates",
            color = Theme.primary,
        )
    }
}
