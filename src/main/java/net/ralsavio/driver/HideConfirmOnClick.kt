package net.ralsavio.driver

import androidx.compose.runtime.MutableState

/** `{ showConfirm = false }`: closes the logout confirmation dialog. */
internal class HideConfirmOnClick(private val showConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // This only closes the dialog. Polling, tracking and the session are left untouched.
        showConfirm.value = false
    }
}
