/*
 * Returns a callback that calls cancelAddTip on the view model when invoked.
 */
package net.ralsavio.driver

fun tipDialogCancel(vm: DashboardViewModel): () -> Unit = {
    vm.cancelAddTip()
}
