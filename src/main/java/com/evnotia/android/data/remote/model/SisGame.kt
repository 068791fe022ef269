/*
 * Gson model of one game, with its identifiers, display data and optional network routes.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Kotlin emits a no-argument constructor and fields missing from
 * the JSON keep these values; isOptimized still counts in equals and copy.
 */
data class SisGame(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("uuid") val uuid: String = "",
    @SerializedName("gameCode") val gameCode: String? = null,
    @SerializedName("processName") val processName: String = "",
    @SerializedName("steamAppId") val steamAppId: Long? = null,
    @SerializedName("name") val name: String = "",
    @SerializedName("gameLogoUrl") val gameLogoUrl: String? = null,
    @SerializedName("gameRoute") val gameRoute: List<SisGameRoute>? = null,
    @SerializedName("pc") val pc: Boolean = true,
    /** Campo local, mutável */
    var isOptimized: Boolean = false,
)
