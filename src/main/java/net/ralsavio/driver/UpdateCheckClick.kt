package net.ralsavio.driver

import android.content.Context

/** The update button's `onClick`: starts the update when one is available
 *  or waiting for permission, otherwise runs a user-initiated check. */
internal class UpdateCheckClick(private val upd: UpdateState, private val context: Context) :
    () -> Unit {
    override fun invoke() {
        // Available is matched by type and NeedsPermission by equality. Any other state falls
        // through to a check marked as user-initiated.
        if (upd is UpdateState.Available || upd == UpdateState.NeedsPermission) {
            AppUpdater.start(context)
        } else {
            AppUpdater.check(context, userInitiated = true)
        }
    }
}
