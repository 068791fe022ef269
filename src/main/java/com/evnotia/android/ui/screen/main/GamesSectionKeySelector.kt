package com.evnotia.android.ui.screen.main

/** Maps an index of [items] to the key of the item at that index. */
internal class GamesSectionKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; keys must be unique within the
     * grid.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
