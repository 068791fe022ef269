package com.evnotia.android.ui.screen.main

/** Maps an index of [items] to the content type of the item at that index. */
internal class HomeScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
