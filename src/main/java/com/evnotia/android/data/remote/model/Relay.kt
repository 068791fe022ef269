/*
 * Holds one relay record read from JSON by Gson. Each property is bound to the key named in its
 * SerializedName annotation, so renaming a Kotlin property leaves the wire format unchanged.
 */
package com.evnotia.android.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key missing from the JSON leaves that property null. Callers
 * must check for null before use, for example before reading port or publicKey.
 */
data class Relay(
	@SerializedName("id") val id: Long?,
	@SerializedName("uuid") val uuid: String?,
	@SerializedName("name") val name: String?,
	@SerializedName("isp") val isp: String?,
	@SerializedName("publicKey") val publicKey: String?,
	@SerializedName("dns") val dns: String?,
	@SerializedName("publicIp") val publicIp: String?,
	@SerializedName("publicIpv6") val publicIpv6: String?,
	@SerializedName("privateIp") val privateIp: String?,
	@SerializedName("cidr") val cidr: String?,
	@SerializedName("poolStart") val poolStart: String?,
	@SerializedName("poolEnd") val poolEnd: String?,
	@SerializedName("active") val active: Boolean?,
	@SerializedName("online") val online: Boolean?,
	@SerializedName("description") val description: String?,
	@SerializedName("port") val port: Int?,
	@SerializedName("region") val region: String?,
	@SerializedName("portProxy") val portProxy: Int?,
	@SerializedName("portAkm") val portAkm: Int?,
	@SerializedName("portOrcsp") val portOrcsp: Int?
)
