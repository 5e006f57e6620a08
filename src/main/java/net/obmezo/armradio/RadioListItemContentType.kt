package net.obmezo.armradio

/**
 * Gives every list row the same null content type.
 */
class RadioListItemContentType(
    private val items: List<Radio>,
) : (Int) -> Any? {
    // No content type is set for the items.
    override fun invoke(index: Int): Any? {
        // Indexing the list keeps an out-of-range index failing here, even though the value itself
        // is unused.
        items[index]
        return null
    }
}
