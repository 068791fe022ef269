/*
 * Holds one shared API client set at runtime; reading api before setApi throws
 * IllegalStateException.
 */
package com.evnotia.android.data.remote.api

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ApiProvider @Inject constructor() {
    private var apiInstance: EvnoTiaApi? = null

    val api: EvnoTiaApi
        get() = apiInstance ?: throw IllegalStateException("API não inicializada")

    /**
     * Replaces any earlier instance, so later reads of api see the new one.
     */
    fun setApi(api: EvnoTiaApi) {
        apiInstance = api
    }
}
