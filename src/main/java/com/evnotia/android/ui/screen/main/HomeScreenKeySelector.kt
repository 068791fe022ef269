package com.evnotia.android.ui.screen.main

/** Maps an index of [items] to the key of the item at that index. */
internal class HomeScreenKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws; lines used as keys must not repeat.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
