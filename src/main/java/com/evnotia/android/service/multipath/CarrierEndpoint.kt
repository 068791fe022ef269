package com.evnotia.android.service.multipath

import java.time.Instant
import java.util.Locale

/**
 * One server endpoint as the tunnel sees it.
 */
class CarrierEndpoint {
    var name: String = ""             // endpoint name
    var isp: String = ""              // UI label
    var publicKey: String = ""        // base64 server WG public key
    var clientPrivKey: String = ""    // base64 client WG private key
    var publicIpv4: String = ""       // hostname or IP - fallback when no chosenIp is set
    var privateIp: String = ""        // private IP of the endpoint
    var port: Int = 0                 // base WG port
    var portProxy: Int? = null        // proxy port, if any
    var publicIpv6: String? = null    // optional IPv6 address
    /**
     * EvnoTia-Multipath server-side listen ports, one per relay
     * family ("akm" / "orcsp").
     */
    var tisaiMultipathPortAkm: Int? = null
    var tisaiMultipathPortOrcsp: Int? = null

    // Telemetry
    var avgRttMs: Double = -1.0
    var lossPct: Double = 100.0
    var lastSeen: Instant = Instant.EPOCH
    /** Last chosen active IP; when null, [publicIpv4] is used. */
    var chosenIp: String? = null
    /** Local = we're on the same LAN as this endpoint. */
    var isLocal: Boolean = false

    /** Composite score (lower = better). */
    var score: Double = Double.MAX_VALUE

    /**
     * Unlike the multipath getters, this never returns null, so an empty address gives ":port".
     */
    val endpointForWg: String get() {
        val ip = chosenIp ?: publicIpv4
        return formatEndpoint(ip, port)
    }

    /**
     * Null when no proxy port is set or when the chosen address and publicIpv4 are both empty.
     */
    val endpointForMultipath: String? get() {
        val p = portProxy ?: return null
        val ip = chosenIp ?: publicIpv4
        return if (ip.isNotEmpty()) formatEndpoint(ip, p) else null
    }

    /**
     * Returns "host:port" for EvnoTia-Multipath proto listener matching
     * the given BaseSpRelayName, e.g. "akm-orcsp" -> [tisaiMultipathPortAkm],
     * "orcsp-pskip" -> [tisaiMultipathPortOrcsp]. Returns null if THIS
     * endpoint doesn't have a multipath port for that relay.
     */
    fun tisaiMultipathEndpointFor(spRelayName: String?): String? {
        if (spRelayName.isNullOrEmpty()) return null
        val n = spRelayName.lowercase(Locale.ROOT)
        val port = when {
            // "akm" is tested first, so a name holding both tokens, like "akm-orcsp", maps to the
            // akm port. Matching is by substring on the lowercased name.
            n.contains("akm") -> tisaiMultipathPortAkm
            n.contains("orcsp") -> tisaiMultipathPortOrcsp
            else -> null
        } ?: return null
        // Point at the same chosenIp (or publicIpv4 fallback), regardless
        // of whether portProxy is set.
        val ip = chosenIp ?: publicIpv4
        return if (ip.isNotEmpty()) formatEndpoint(ip, port) else null
    }

    override fun toString(): String {
        val ip = chosenIp ?: publicIpv4
        // Values are truncated to Int, so MAX_VALUE score prints as Int.MAX_VALUE.
        return "$name ($isp) ${formatEndpoint(ip, port)} avg=${avgRttMs.toInt()}ms loss=${lossPct.toInt()}% score=${score.toInt()}"
    }

    companion object {
        fun formatEndpoint(ip: String, port: Int): String {
            // Bracketing any address containing ':' keeps an IPv6 literal apart from the port,
            // e.g. "fe80::1" with 51820 gives "[fe80::1]:51820". An empty ip yields ":port" and no
            // host.
            if (ip.isEmpty()) return ":$port"
            return if (':' in ip) "[$ip]:$port" else "$ip:$port"
        }
    }
}
