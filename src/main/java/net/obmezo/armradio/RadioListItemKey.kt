/*
 * Turns a list index into a key built from that index and its radio.
 */
package net.obmezo.armradio

class RadioListItemKey(
    private val key: (Int, Radio) -> Any,
    private val items: List<Radio>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
