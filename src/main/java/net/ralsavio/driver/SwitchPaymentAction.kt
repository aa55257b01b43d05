/*
 * Clears the pending payment confirmation, then switches the item to card or cash on the view
 * model.
 */
package net.ralsavio.driver

import androidx.compose.runtime.MutableState

internal class SwitchPaymentAction(
    private val toCard: Boolean,
    private val vm: DashboardViewModel,
    private val item: DeliveryItem,
    private val confirmPay: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared first, so the confirmation state is reset even if the switch call throws.
        confirmPay.value = null
        if (toCard) vm.switchToCard(item) else vm.switchToCash(item)
    }
}
