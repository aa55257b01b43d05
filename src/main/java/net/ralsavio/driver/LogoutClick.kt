package net.ralsavio.driver

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The logout confirmation's `onClick`: closes the dialog, stops polling and
 *  location tracking, then goes offline, logs out and calls [onLogout]. */
internal class LogoutClick(
    private val vm: DashboardViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val showConfirm: MutableState<Boolean>,
    private val session: SessionStore,
    private val onLogout: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        showConfirm.value = false
        // Polling and tracking stop right away, before the coroutine suspends, so neither runs
        // during the offline and logout calls.
        vm.stopPolling()
        LocationTracking.update(context, shouldTrack = false)
        scope.launch {
            // This runs in order: offline while the session exists, then logout, then onLogout. If
            // the scope is cancelled first, onLogout never runs.
            vm.goOfflineQuietly()
            session.logout()
            onLogout()
        }
    }
}
