package com.evnotia.android.ui.screen.main

/**
 * Default `contentType` lambda for the grid `items` call in [GamesSection]: every item gets a
 * null content type.
 */
internal object GamesSectionDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every grid cell shares one content type and slots can be reused
     * across items.
     */
    override fun invoke(item: Any?): Any? = null
}
