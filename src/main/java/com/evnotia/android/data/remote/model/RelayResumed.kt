/*
 * Carries a short relay entry from JSON, together with ping results and the address later picked
 * for connecting.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * When built through the constructor, the ping fields start at Int.MAX_VALUE, which stays above
 * any real measurement until one is stored.
 */
data class RelayResumed (
    @SerializedName("id") val id: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("ip") var ip: String?,          // public IPv4
    @SerializedName("ipv6") var ipv6: String?,      // public IPv6

    // Measurements + selection (filled later)
    var pingMs: Int = Int.MAX_VALUE,
    var pingMsIpv4: Int = Int.MAX_VALUE,
    var pingMsIpv6: Int = Int.MAX_VALUE,
    var chosenIp: String? = null,
    var useIpv6: Boolean = false
)
