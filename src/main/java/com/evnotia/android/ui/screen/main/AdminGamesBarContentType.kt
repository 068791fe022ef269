package com.evnotia.android.ui.screen.main

/** Maps an index of [items] to the content type of the item at that index. */
internal class AdminGamesBarContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Indexes items directly, so an index past the list end throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
