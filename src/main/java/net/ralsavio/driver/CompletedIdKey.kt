/*
 * Returns a delivery's id as its key, typed as Any.
 */
package net.ralsavio.driver

object CompletedIdKey : (DeliveryItem) -> Any {
    override fun invoke(o: DeliveryItem): Any = o.id
}
