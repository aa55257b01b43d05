package net.ralsavio.driver

/** The `key = { it.id }` lambda of the "POS Deliveries" items. */
internal object PosDeliveryKey : (DeliveryItem) -> Any { override fun invoke(d: DeliveryItem): Any = d.id }
