package net.ralsavio.driver

/** Maps a list index to the key of the item at that index. */
class ItemKeyAt(private val key: (DeliveryItem) -> Any?, private val items: List<DeliveryItem>) : (Int) -> Any? {
    /**
     * index must be within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
