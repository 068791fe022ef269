/*
 * Gson model of a game, holding its uuid and name.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

data class ActiveGame(
    @SerializedName("uuid") val uuid: String,
    @SerializedName("name") val name: String
)
