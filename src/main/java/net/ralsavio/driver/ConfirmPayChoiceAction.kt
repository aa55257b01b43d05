/*
 * Sets the pending payment confirmation to "card" when switching to card is allowed, otherwise to
 * "cash".
 */
package net.ralsavio.driver

import androidx.compose.runtime.MutableState

internal class ConfirmPayChoiceAction(
    private val canSwitchToCard: Boolean,
    private val confirmPay: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmPay.value = if (canSwitchToCard) "card" else "cash"
    }
}
