package net.ralsavio.driver

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (DeliveryItem) -> Any?,
    private val items: List<DeliveryItem>,
) : (Int) -> Any? {
    /**
     * index must be within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
