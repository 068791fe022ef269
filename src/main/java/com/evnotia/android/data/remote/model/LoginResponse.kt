/*
 * Login reply with a success flag; status, token, refreshToken and user are nullable and may be
 * absent.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("isSuccess") val isSuccess: Boolean,
    @SerializedName("status") val status: String?,
    @SerializedName("token") val token: String?,
    @SerializedName("refreshToken") val refreshToken: String?,
    @SerializedName("user") val user: UserData?
)
