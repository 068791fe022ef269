package com.evnotia.android.ui.screen.main

/** Maps an index of [items] to the key of the item at that index. */
internal class AdminGamesBarKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; key must stay unique and
     * stable per item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
