/*
 * Reply to a device check: an ok flag plus an optional reason and message.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

data class DeviceCheckResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("reason") val reason: String?,
    @SerializedName("message") val message: String?
)
