package net.ralsavio.driver

/** The `key = { it.id }` lambda of the "My Deliveries" items. */
internal object DeliveryKey : (DeliveryItem) -> Any { override fun invoke(d: DeliveryItem): Any = d.id }
