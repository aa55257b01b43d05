/*
 * Callback that resets the shared pending payment confirmation state to null.
 */
package net.ralsavio.driver

import androidx.compose.runtime.MutableState

internal class ClearConfirmPayAction(
    private val confirmPay: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmPay.value = null
    }
}
