package net.ralsavio.driver

import androidx.compose.runtime.MutableState

/** `{ showConfirm = true }`: opens the logout confirmation dialog. */
internal class ShowConfirmOnClick(private val showConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Writing the MutableState makes every composable that reads it recompose, which shows the
        // dialog.
        showConfirm.value = true
    }
}
