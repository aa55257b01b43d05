/*
 * Wraps a startAddTip call for one item as a no-argument callback.
 */
package net.ralsavio.driver

internal class StartAddTipAction(
    private val vm: DashboardViewModel,
    private val item: DeliveryItem,
) : () -> Unit {
    override fun invoke() {
        vm.startAddTip(item)
    }
}
