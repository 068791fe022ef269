package com.evnotia.android.ui.screen.main

/**
 * Default `contentType` lambda for the `items` call in [HomeScreen]: every item gets a null
 * content type.
 */
internal object HomeScreenDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, giving every line the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
