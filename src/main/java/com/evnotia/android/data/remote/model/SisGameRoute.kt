/*
 * Gson model of one game route: hostname or IP/CIDR, optional port span and status flags.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Missing keys yield null ports and singlePort, an empty ipCidr and false flags.
 */
data class SisGameRoute(
    @SerializedName("hostname") val hostname: String? = null,
    @SerializedName("ipCidr") val ipCidr: String = "",
    @SerializedName("portStart") val portStart: Int? = null,
    @SerializedName("portEnd") val portEnd: Int? = null,
    @SerializedName("active") val active: Boolean = false,
    @SerializedName("singlePort") val singlePort: Boolean? = null,
    @SerializedName("validRange") val validRange: Boolean = false,
)
