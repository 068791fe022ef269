/*
 * Gson request body for one relay session: relay name, timestamps as strings, duration, average
 * pings, byte counts, disconnect reason, log text, platform and app version, each bound to a fixed
 * JSON key.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Only platform has a default, so callers must supply every other value; with Gson's default
 * settings, null ping fields are left out of the JSON.
 */
data class SessionLogRequest(
    @SerializedName("relayName") val relayName: String,
    @SerializedName("connectedAt") val connectedAt: String,
    @SerializedName("disconnectedAt") val disconnectedAt: String,
    @SerializedName("durationSeconds") val durationSeconds: Long,
    @SerializedName("avgPingNacional") val avgPingNacional: Int?,
    @SerializedName("avgPingEvnotia") val avgPingEvnotia: Int?,
    @SerializedName("pingSemEvnotia") val pingSemEvnotia: Int?,
    @SerializedName("bytesReceived") val bytesReceived: Long,
    @SerializedName("bytesTransmitted") val bytesTransmitted: Long,
    @SerializedName("disconnectReason") val disconnectReason: String,
    @SerializedName("sessionLog") val sessionLog: String,
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("appVersion") val appVersion: String,
)
