/*
 * Wraps a goNext call for one delivery item as a no-argument callback.
 */
package net.ralsavio.driver

internal class GoNextAction(
    private val vm: DashboardViewModel,
    private val item: DeliveryItem,
) : () -> Unit {
    override fun invoke() {
        vm.goNext(item)
    }
}
