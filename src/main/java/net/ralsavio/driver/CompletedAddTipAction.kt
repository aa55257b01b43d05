/*
 * Callback that starts adding a tip for one item, like StartAddTipAction.
 */
package net.ralsavio.driver

internal class CompletedAddTipAction(
    private val vm: DashboardViewModel,
    private val item: DeliveryItem,
) : () -> Unit {
    override fun invoke() {
        vm.startAddTip(item)
    }
}
