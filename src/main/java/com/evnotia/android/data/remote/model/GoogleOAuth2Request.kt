/*
 * Request body that carries one Google ID token under the key idToken.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

data class GoogleOAuth2Request(
    @SerializedName("idToken") val idToken: String
)
