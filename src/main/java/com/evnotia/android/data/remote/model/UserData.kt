/*
 * Carries a user's profile, permissions, group memberships and active games as Gson reads them
 * from JSON, with the nested lists mapped to UserGroup and ActiveGame objects.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * isAdmin is the only var, so it can be changed after the object is built, while every other
 * property stays fixed.
 */
data class UserData(
    @SerializedName("uuid")
    val uuid: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("firstName")
    val firstName: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("avatarUrl")
    val avatarUrl: String?,
    @SerializedName("isp")
    val isp: String?,
    @SerializedName("phoneNumber")
    val phoneNumber: String?,
    @SerializedName("emailActived")
    val emailActived: Boolean,
    @SerializedName("permissions")
    val permissions: List<String>?,
    @SerializedName("userGroups")
    val userGroups: List<UserGroup>?,
    @SerializedName("costumer")
    val costumer: Boolean,
    @SerializedName("isAdmin")
    var isAdmin: Boolean = false,
    @SerializedName("activeGames")
    val activeGames: List<ActiveGame>?,
    @SerializedName("stability")
    val stability: Boolean = true
)
