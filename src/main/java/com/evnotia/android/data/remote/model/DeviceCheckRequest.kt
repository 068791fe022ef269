/*
 * Request body of four nullable device strings; Gson's default leaves null ones out of the JSON.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

data class DeviceCheckRequest(
    @SerializedName("device1") val device1: String?,
    @SerializedName("device2") val device2: String?,
    @SerializedName("device3") val device3: String?,
    @SerializedName("device4") val device4: String?
)
