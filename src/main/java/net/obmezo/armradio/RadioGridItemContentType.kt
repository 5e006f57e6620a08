package net.obmezo.armradio

/**
 * Gives every grid cell the same null content type.
 */
class RadioGridItemContentType(
    private val items: List<Radio>,
) : (Int) -> Any? {
    // No content type is set for the items.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside the list, even though the value is unused.
        items[index]
        return null
    }
}
