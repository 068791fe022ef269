/*
 * Email-and-password request body, serialized by Gson under the same key names.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String
)
