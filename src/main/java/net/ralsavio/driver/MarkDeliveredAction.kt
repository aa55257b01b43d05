/*
 * Wraps a markDelivered call for one item as a no-argument callback.
 */
package net.ralsavio.driver

internal class MarkDeliveredAction(
    private val vm: DashboardViewModel,
    private val item: DeliveryItem,
) : () -> Unit {
    override fun invoke() {
        vm.markDelivered(item)
    }
}
