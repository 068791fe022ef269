/*
 * Gson fills this record from the JSON keys named in each SerializedName; all fields are nullable,
 * so absent keys read as null.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

data class UserCredential(
    @SerializedName("uuid")
    val uuid: String?,
    @SerializedName("publicKey")
    val publicKey: String?,
    @SerializedName("privateKey")
    val privateKey: String?,
    @SerializedName("userLocalIp")
    val userLocalIp: String?,
    @SerializedName("active")
    val active: Boolean?
)
