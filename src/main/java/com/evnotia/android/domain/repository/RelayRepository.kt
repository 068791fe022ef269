/*
 * Wraps three EvnoTiaApi calls so that an unsuccessful response becomes an empty list or null, and
 * any exception is logged and then treated the same way. findBestRelay pings each relay's IPv4 and
 * IPv6 addresses in parallel on the IO dispatcher, writes the medians and the chosen address back
 * into the RelayResumed objects, logs one line per relay, and then picks a winner by
 * RelayPriority.
 */
package com.evnotia.android.domain.repository

import android.util.Log

import com.evnotia.android.data.remote.api.EvnoTiaApi
import com.evnotia.android.data.remote.model.Relay
import com.evnotia.android.data.remote.model.RelayResumed
import com.evnotia.android.data.remote.model.UserCredential

import java.net.InetAddress

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

@Singleton
class RelayRepository @Inject constructor(
    private val api: EvnoTiaApi
) {
    /** A measured relay and how many samples of its chosen address answered. */
    private class Measurement(val relay: RelayResumed, val answered: Int)

    suspend fun getRelays(): List<RelayResumed> = try {
        val response = api.getRelays()
        /**
         * A successful reply with no body also gives an empty list, so here it cannot be told
         * apart from a failure.
         */
        if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
    } catch (e: Exception) {
        Log.e(TAG, "Erro ao buscar relays", e)
        emptyList()
    }

    suspend fun getRelayById(id: String): Relay? = try {
        val response = api.getRelayById(id)
        if (response.isSuccessful) response.body() else null
    } catch (e: Exception) {
        Log.e(TAG, "Erro ao buscar relay $id", e)
        null
    }

    suspend fun getUserCredential(relayId: String, userUuid: String): UserCredential? = try {
        val response = api.getUserCredential(relayId, userUuid)
        if (response.isSuccessful) response.body() else null
    } catch (e: Exception) {
        Log.e(TAG, "Erro ao buscar credencial do relay $relayId", e)
        null
    }

    /**
     * Measures every relay (IPv4 and, when present, IPv6), fills its ping fields and returns the
     * best by [priority]; null when no relay answered. IPv6 is chosen only when it beats IPv4 by
     * more than [IPV6_MARGIN_MS].
     */
    suspend fun findBestRelay(
        relays: List<RelayResumed>,
        priority: RelayPriority,
        log: (String) -> Unit
    ): RelayResumed? {
        val measured = coroutineScope {
            relays.map { relay ->
                async(Dispatchers.IO) {
                    // A null or blank address yields no samples, and median turns that into
                    // Int.MAX_VALUE, the marker for no reply.
                    val v4 = relay.ip?.takeIf { it.isNotBlank() }?.let { sample(it) } ?: emptyList()
                    val v6 = relay.ipv6?.takeIf { it.isNotBlank() }?.let { sample(it) } ?: emptyList()
                    relay.pingMsIpv4 = median(v4)
                    relay.pingMsIpv6 = median(v6)
                    // Example: IPv4 at 20 and IPv6 at 16 gives 16 + 3 < 20, so IPv6 wins, while
                    // IPv6 at 17 stays on IPv4. With no IPv4 reply, any answering IPv6 wins, and
                    // the Long math keeps MAX_VALUE from overflowing.
                    relay.useIpv6 = relay.pingMsIpv6 < Int.MAX_VALUE &&
                        relay.pingMsIpv6.toLong() + IPV6_MARGIN_MS < relay.pingMsIpv4.toLong()
                    relay.chosenIp = if (relay.useIpv6) relay.ipv6 else relay.ip
                    relay.pingMs = if (relay.useIpv6) relay.pingMsIpv6 else relay.pingMsIpv4
                    // The count covers only the chosen address family, so the log line and
                    // STABILITY see the replies of the address actually used.
                    Measurement(relay, if (relay.useIpv6) v6.size else v4.size)
                }
            }.awaitAll()
        }
        for (m in measured) {
            val r = m.relay
            val v4 = if (r.pingMsIpv4 < Int.MAX_VALUE) "${r.pingMsIpv4}ms" else "sem resposta"
            val v6 = if (r.ipv6.isNullOrBlank()) "" else
                " | IPv6 " + if (r.pingMsIpv6 < Int.MAX_VALUE) "${r.pingMsIpv6}ms" else "sem resposta"
            log("${r.name}: IPv4 $v4$v6 (${m.answered}/$SAMPLES)")
        }
        // A relay whose chosen address never replied drops out here; if none remain, best is null.
        val answered = measured.filter { it.answered > 0 }
        val best = when (priority) {
            RelayPriority.LOWEST_PING -> answered.minByOrNull { it.relay.pingMs }
            RelayPriority.STABILITY -> answered.sortedWith(
                compareByDescending<Measurement> { it.answered }.thenBy { it.relay.pingMs }
            ).firstOrNull()
        }?.relay
        best?.let { log("Melhor servidor: ${it.name} (${it.pingMs}ms)") }
        return best
    }

    /** Round trips, in ms, of the samples that [host] answered; blocking, so callers run it on IO. */
    private fun sample(host: String): List<Int> {
        val address = try {
            InetAddress.getByName(host)
        } catch (e: Exception) {
            Log.w(TAG, "host invalido $host: ${e.message}")
            return emptyList()
        }
        // Each probe waits up to PING_TIMEOUT_MS; a probe that times out or throws is dropped
        // instead of being counted as slow.
        return (1..SAMPLES).mapNotNull {
            try {
                val startMs = System.currentTimeMillis()
                if (address.isReachable(PING_TIMEOUT_MS)) (System.currentTimeMillis() - startMs).toInt() else null
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Takes the upper middle after sorting: [30, 10, 20] gives 20, and [10, 40] gives 40.
     */
    private fun median(samples: List<Int>): Int =
        if (samples.isEmpty()) Int.MAX_VALUE else samples.sorted()[samples.size / 2]

    companion object {
        private const val TAG = "RelayRepository"
        private const val SAMPLES = 3
        private const val PING_TIMEOUT_MS = 1000
        private const val IPV6_MARGIN_MS = 3
    }
}
