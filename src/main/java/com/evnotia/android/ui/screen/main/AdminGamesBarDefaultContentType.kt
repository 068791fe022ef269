package com.evnotia.android.ui.screen.main

/**
 * Default `contentType` lambda for the `items` call in [AdminGamesBar]: every item gets a null
 * content type.
 */
internal object AdminGamesBarDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so all items share a single content type and any item may reuse any
     * other's composition.
     */
    override fun invoke(item: Any?): Any? = null
}
