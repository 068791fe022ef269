package com.evnotia.android.ui.screen.main

/** Maps an index of [items] to the content type of the item at that index. */
internal class GamesSectionContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index past the end of items throws rather than yielding a null content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
