/*
 * Pairs a group name with its uuid, read from JSON by Gson.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

data class UserGroup(
    @SerializedName("groupName")
    val groupName: String,
    @SerializedName("uuid")
    val uuid: String
)
