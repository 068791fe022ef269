/*
 * Records one VPN session at a time. start resets the counters and launches a coroutine that times
 * a reachability check at once and then every five minutes. Meanwhile callers add log lines, byte
 * totals, relay changes, tunnel latencies and a baseline ping. stop ends the loop and freezes the
 * end time and reason. buildPayload then folds everything into a SessionLogRequest.
 */
package com.evnotia.android.service

import android.util.Log
import com.evnotia.android.data.remote.model.SessionLogRequest
import java.net.InetAddress
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Coleta métricas de uma sessão EvnoTia e constrói o [SessionLogRequest] para envio ao servidor.
 *
 * Ping nacional: a 1.1.1.1 a cada [PING_INTERVAL_MS] ms.
 * Ping Evnotia: recebido via [recordEvnotiaLatency].
 * Ping baseline (sem VPN): passado via [setBaselinePing].
 */
class SessionCollector {

    /**
     * Copy-on-write lists let the ping coroutine append while buildPayload averages or joins a
     * snapshot of the elements.
     */
    private val pingsNacional  = CopyOnWriteArrayList<Int>()
    private val pingsEvnotia  = CopyOnWriteArrayList<Int>()
    private val logLines       = CopyOnWriteArrayList<String>()
    /**
     * The ping loop reads this flag before and after each delay.
     */
    private var running        = false

    private var scope: CoroutineScope? = null
    private var pingJob: Job? = null

    private var relayName: String = ""
    private var relayGateway: String? = null
    private var connectedAt: LocalDateTime = LocalDateTime.now()
    private var disconnectedAt: LocalDateTime? = null
    private var disconnectReason: String = "user"
    private var bytesReceived: Long = 0L
    private var bytesTransmitted: Long = 0L
    private var pingSemEvnotia: Int? = null

    companion object {
        private const val TAG                 = "SessionCollector"
        /**
         * 5 * 60 * 1000 = 300000 ms between rounds.
         */
        private const val PING_INTERVAL_MS    = 5 * 60 * 1000L
        /**
         * Because this is a getter, the system property is read again on every round, with the
         * literal as fallback.
         */
        private val PING_NACIONAL_TARGET: String get() = System.getProperty("evnotia.pingHost", "1.1.1.1")
        private const val PING_TIMEOUT_MS     = 2000
        private val LOG_TIME_FMT              = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT)
        /**
         * Second precision, with no zone or offset, applied to local time.
         */
        private val ISO_FMT                   = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    }

    /**
     * Resets every field but the baseline ping, which connect hands in through setBaselinePing
     * before each session, so a reused collector never carries numbers from an earlier session into
     * the next payload.
     */
    fun start(relayName: String, relayGateway: String?) {
        this.relayName      = relayName
        this.relayGateway   = relayGateway
        this.connectedAt    = LocalDateTime.now()
        this.disconnectedAt = null
        this.disconnectReason = "user"
        this.bytesReceived  = 0L
        this.bytesTransmitted = 0L
        logLines.clear()
        pingsNacional.clear()
        pingsEvnotia.clear()
        running = true

        log("Sessão iniciada — relay: $relayName")

        // The scope names no dispatcher, so the loop runs on Dispatchers.Default, and
        // SupervisorJob keeps one failed child from cancelling the scope.
        scope = CoroutineScope(SupervisorJob())
        pingJob = scope?.launch {
            // The first round runs immediately, so a session shorter than five minutes still gets
            // one sample.
            doPingRound()
            while (running) {
                delay(PING_INTERVAL_MS)
                if (running) doPingRound()
            }
        }
    }

    fun stop(reason: String, bytesRx: Long, bytesTx: Long) {
        running = false
        disconnectedAt   = LocalDateTime.now()
        disconnectReason = reason
        bytesReceived    = bytesRx
        bytesTransmitted = bytesTx
        // Cancelling the job wakes the loop out of delay, so no later round starts.
        pingJob?.cancel()
        pingJob = null
        scope?.cancel()
        scope = null
        // Duration.seconds truncates, so a session lasting 90.8 s is logged as 90s.
        log("Sessão encerrada — motivo: $reason — duração: ${Duration.between(connectedAt, disconnectedAt).seconds}s")
    }

    /**
     * Only the time of day is kept as a prefix, for example "[14:03:07] Ping nacional: 23ms".
     */
    fun log(message: String) {
        logLines.add("[${LOG_TIME_FMT.format(LocalDateTime.now())}] $message")
    }

    /**
     * This overwrites rather than adds, so callers pass running totals, and stop sets these fields
     * last.
     */
    fun updateStats(bytesRx: Long, bytesTx: Long) {
        bytesReceived    = bytesRx
        bytesTransmitted = bytesTx
    }

    fun updateRelay(newRelayName: String, newGateway: String?) {
        log("Relay alterado: ${this.relayName} → $newRelayName")
        relayName      = newRelayName
        relayGateway   = newGateway
    }

    /**
     * Registra o ping baseline medido antes do túnel subir.
     */
    fun setBaselinePing(ms: Int?) {
        pingSemEvnotia = ms
        if (ms != null) log("Ping baseline (sem VPN): ${ms}ms") else log("Ping baseline (sem VPN): sem resposta")
    }

    /**
     * Registra uma latência do Evnotia; aqui apenas acumulamos para média.
     */
    fun recordEvnotiaLatency(ms: Int) {
        // These values feed only the average in buildPayload and are never written to the log.
        pingsEvnotia.add(ms)
    }

    private suspend fun doPingRound() {
        if (!running) return
        try {
            val msNacional = icmpPing(PING_NACIONAL_TARGET)
            if (msNacional != null) {
                pingsNacional.add(msNacional)
                log("Ping nacional: ${msNacional}ms")
            } else {
                log("Ping nacional: sem resposta")
            }
        } catch (e: Exception) {
            log("Erro no ping nacional: ${e.message}")
        }
    }

    private fun icmpPing(host: String): Int? {
        return try {
            val t0      = System.currentTimeMillis()
            // The lookup done by getByName falls inside the timed span, so its time counts toward
            // the result. An unreachable host after 2000 ms yields null.
            val reached = InetAddress.getByName(host).isReachable(PING_TIMEOUT_MS)
            if (reached) (System.currentTimeMillis() - t0).toInt() else null
        } catch (e: Exception) {
            Log.w(TAG, "ping $host falhou: ${e.message}")
            null
        }
    }

    fun buildPayload(appVersion: String): SessionLogRequest {
        // Before stop is called, the session is treated as ending now, so a live session can still
        // be reported.
        val end = disconnectedAt ?: LocalDateTime.now()
        // Averages are truncated to Int: for example, 40 and 45 give 42.5 and then 42. An empty
        // list gives null rather than 0.
        return SessionLogRequest(
            relayName                  = relayName,
            connectedAt                = connectedAt.format(ISO_FMT),
            disconnectedAt             = end.format(ISO_FMT),
            durationSeconds            = Duration.between(connectedAt, end).seconds,
            avgPingNacional            = if (pingsNacional.isNotEmpty()) pingsNacional.average().toInt() else null,
            avgPingEvnotia             = if (pingsEvnotia.isNotEmpty()) pingsEvnotia.average().toInt() else null,
            pingSemEvnotia             = pingSemEvnotia,
            bytesReceived              = bytesReceived,
            bytesTransmitted           = bytesTransmitted,
            disconnectReason           = disconnectReason,
            sessionLog                 = logLines.joinToString("\n"),
            appVersion                 = appVersion,
        )
    }
}
