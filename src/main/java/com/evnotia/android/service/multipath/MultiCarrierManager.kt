package com.evnotia.android.service.multipath

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Mantém N carriers Tisai-Multipath, mede RTT/loss continuamente via
 * heartbeat UDP, calcula score e emite eventos de troca de carrier e
 * rotas multipath.
 */
class MultiCarrierManager(
    private val socketProtector: (DatagramSocket) -> Boolean,
) {
    companion object {
        private const val TAG = "MultiCarrier"
        private const val HEARTBEAT_INTERVAL_MS = 5_000L
        private const val PROBE_TIMEOUT_MS = 2_500L
        private const val RTT_HISTORY_SIZE = 10
        private const val DEAD_THRESHOLD_MS = 30_000L
        // Janela proativa: anti ping-pong
        private const val SWAP_DECISION_WINDOW = 30           // 30 heartbeats consécutivos
        private const val SWAP_WIN_RATIO = 0.90               // 90% (27/30) — hiper conservador
        private const val PING_PONG_COOLDOWN_MS = 600_000L    // 10 min anti-volta
        // Threshold de diff pra FAVORECER retenção (anti-flapping): se proactive(ativo) − proactive(target) < 80ms, ativo segura
        private const val SWITCH_MIN_SCORE_DIFF_MS = 80.0
        // Penalty em ms somada ao score de carriers que não são SP direto
        private const val SP_DIRECT_PENALTY_MS = 47.0
        // Switch async — debounce entre trocas consecutivas (3min)
        private const val SWITCH_HYSTERESIS_MS = 180_000L
        // Perda (%) acima da qual o dedup é forçado
        const val LOSS_FORCE_DEDUP_PCT = 5.0
        // Threshold de diff pra ditar MAO: candidato precisa superar o MAO em >= 20ms
        const val MULTIPATH_DIFF_THRESHOLD_MS = 20.0
        private const val UDP_HEARTBEAT_PORT = 9988

        /** SP direto = nome contém "akm-relay" ou "orcsp". */
        fun isSpDirect(name: String?): Boolean {
            if (name.isNullOrEmpty()) return false
            val low = name.lowercase()
            return low.contains("akm-relay") || low.contains("orcsp")
        }
    }

    /** Dados de entrada de um carrier pra loadCarriers(). */
    data class CarrierLoadItem(
        val name: String,
        val isp: String,
        val publicKey: String,
        val clientPrivKey: String,
        val userLocalIp: String,
        val publicIpv4: String,
        val publicIpv6: String?,
        val chosenIp: String?,
        val privateIp: String,
        val port: Int,
        val portProxy: Int?,
        val tisaiMultipathPortAkm: Int?,
        val tisaiMultipathPortOrcsp: Int?,
        val region: String?,
    )

    // Jobs das corrotinas — restartáveis após stop()
    private var loopJob: Job? = null
    private var scope: CoroutineScope? = null

    /** Lista atual de carriers. */
    var carriers: List<CarrierEndpoint> = emptyList()
        private set

    // Carrier ativo, definido externamente via setActive()
    @Volatile
    private var active: CarrierEndpoint? = null

    // RTT window per carrier
    private val rttHistory = mutableMapOf<String, ArrayDeque<Double>>()
    private val lossWindow = mutableMapOf<String, Int>()  // contador de falhas recentes (0..RTT_HISTORY_SIZE)

    // Janela proativa: winner por tick → maioria 27/30 dita a troca async
    private val swapWinHistory = ArrayDeque<String?>()       // últimos N: nome do carrier vencedor ou null (sem candidato)
    private var lastSwitchAt: Instant = Instant.EPOCH        // debounce: não trocar antes de SWITCH_HYSTERESIS_MS

    // Ping-pong protection: pares (from,to) bloqueados até timestamp — direção oposta proibida enquanto vivo
    private val blockedReturnDirection = mutableMapOf<String, Instant>()

    // Mutex pra troca atômica de carriers/rttHistory/lossWindow em loadCarriers.
    private val stateMutex = Mutex()

    // MAO — elege um carrier proxy como MAO (menor score entre os candidatos) e
    // só troca quando viável (MAO morto OU candidato vence a janela por > MULTIPATH_DIFF_THRESHOLD_MS)
    @Volatile private var lastMaoCarrier: CarrierEndpoint? = null

    // SP sticky — definido via setMultipathSp()
    @Volatile private var lastMultipathSp: CarrierEndpoint? = null
    // Janela anti-ping-pong pra MAO: últimos N winners (null = sem swap).
    // Decide swap por maioria (27/30), em vez de reagir a transiente.
    private val maoWinHistory = ArrayDeque<String?>()

    // Eventos públicos
    private val _switchRequested = MutableSharedFlow<Pair<CarrierEndpoint, CarrierEndpoint>>(extraBufferCapacity = 4)
    /** Emitido (ativo → novo) quando outro SP direto vence a janela de decisão. */
    val switchRequested: SharedFlow<Pair<CarrierEndpoint, CarrierEndpoint>> = _switchRequested.asSharedFlow()

    private val _scoresUpdated = MutableSharedFlow<List<CarrierEndpoint>>(extraBufferCapacity = 1)
    /** Atualização de scores pra UI; baixa frequência (1/tick). */
    val scoresUpdated: SharedFlow<List<CarrierEndpoint>> = _scoresUpdated.asSharedFlow()

    // Último estado de rotas multipath computadas pelo último tick (SP + MAO).
    private val _multipathRoutes = MutableStateFlow<List<String>>(emptyList())
    val multipathRoutes: StateFlow<List<String>> = _multipathRoutes.asStateFlow()

    fun getActive(): CarrierEndpoint? = active

    fun setActive(c: CarrierEndpoint) {
        active = c
    }

    /** Define o SP sticky pelo nome. */
    fun setMultipathSp(spName: String) {
        // This matches against the list loaded at call time; if called before loadCarriers, or
        // with an unknown name, the SP becomes null and no multipath routes are produced.
        lastMultipathSp = carriers.firstOrNull { it.name == spName }
        lastMultipathSp?.let {
            Log.i(TAG, "SP sticky inicializado: ${it.name}")
        }
    }

    suspend fun loadCarriers(items: List<CarrierLoadItem>) {
        val next = mutableListOf<CarrierEndpoint>()
        for (it in items) {
            if (it.publicIpv4.isEmpty()) {
                Log.w(TAG, "skip ${it.name}: sem publicIpv4")
                continue
            }
            val nameLow = it.name.lowercase()
            // This repeats isSpDirect with a name that is never null, so the two must stay in
            // step.
            val isSpDirect = nameLow.contains("akm-relay") || nameLow.contains("orcsp")
            // SP direto precisa de cred do user; sem cred → pula.
            if (isSpDirect && it.clientPrivKey.isEmpty()) {
                Log.w(TAG, "skip SP ${it.name}: sem cred do user")
                continue
            }
            // Proxy precisa de portAkm != null OU portOrcsp != null pra ter endpoint Tisai.
            if (!isSpDirect && it.tisaiMultipathPortAkm == null && it.tisaiMultipathPortOrcsp == null) {
                Log.w(TAG, "skip proxy ${it.name}: sem portAkm/portOrcsp")
                continue
            }
            next += CarrierEndpoint().apply {
                name = it.name
                isp = it.isp
                publicKey = it.publicKey
                clientPrivKey = it.clientPrivKey
                publicIpv4 = it.publicIpv4
                publicIpv6 = it.publicIpv6
                // chosenIp falls back to publicIpv4, which is never empty past the first check, so
                // the probe always has an address.
                chosenIp = it.chosenIp ?: it.publicIpv4
                privateIp = it.privateIp
                port = it.port
                portProxy = it.portProxy
                tisaiMultipathPortAkm = it.tisaiMultipathPortAkm
                tisaiMultipathPortOrcsp = it.tisaiMultipathPortOrcsp
                // The region test is case-insensitive and a null region gives false.
                isLocal = it.region?.uppercase()?.contains("MAO") == true
            }
        }
        // Troca atômica de estado sob o mutex.
        stateMutex.withLock {
            // The carriers are rebuilt as new objects, so lastMaoCarrier, lastMultipathSp and
            // active are pointed at the new object of the same name (null once it is gone), whose
            // score the probes keep updating.
            carriers = next
            lastMaoCarrier = next.firstOrNull { it.name == lastMaoCarrier?.name }
            lastMultipathSp = next.firstOrNull { it.name == lastMultipathSp?.name }
            active = next.firstOrNull { it.name == active?.name }
            // Reset histórico — peers diferentes do anterior
            rttHistory.clear()
            lossWindow.clear()
            for (c in next) {
                rttHistory[c.name] = ArrayDeque()
                lossWindow[c.name] = 0
            }
        }
        Log.i(TAG, "${next.size} carriers carregados: ${next.joinToString { it.name }}")
    }

    fun start() {
        // The old scope is not cancelled here, only its job; after start() is called twice, the
        // earlier scope stays alive.
        loopJob?.cancel()
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        loopJob = s.launch { heartbeatLoop() }
        Log.i(TAG, "iniciado")
    }

    fun stop() {
        loopJob?.cancel()
        scope?.cancel()
        scope = null
        Log.i(TAG, "parado")
    }

    /** Loop principal: probe paralelo a cada 5s; computa scores; emite switch/rotas. */
    private suspend fun heartbeatLoop() {
        while (scope?.isActive == true) {
            try {
                val snapshot = carriers
                if (snapshot.isEmpty()) {
                    delay(HEARTBEAT_INTERVAL_MS); continue
                }
                // Probe em paralelo via launch + join usando o scope do próprio manager.
                val jobs = snapshot.map { c -> scope?.launch { probeOne(c) } }
                for (j in jobs) j?.join()
                // Scores and events are not computed after stop(), which avoids emitting from
                // stale probe data.
                if (scope?.isActive != true) return
                computeScores()
                _scoresUpdated.tryEmit(snapshot)
                maybeSwitch()
                // Atualiza rotas multipath e emite.
                val newRoutes = computeMultipathRoutes()
                _multipathRoutes.value = newRoutes
            } catch (e: Exception) {
                // Exceptions seen after cancellation end the loop; while active, an error is
                // logged and the loop goes on at the next interval.
                if (scope?.isActive == true) {
                    Log.w(TAG, "erro no loop: ${e.message}")
                } else {
                    return
                }
            }
            delay(HEARTBEAT_INTERVAL_MS)
        }
    }

    /**
     * UDP probe: envia 1 byte pra 9988, mede se tem resposta dentro do
     * PROBE_TIMEOUT_MS. RTT estimado pelo tempo total da troca.
     */
    private suspend fun probeOne(c: CarrierEndpoint) {
        val ip = c.chosenIp ?: c.publicIpv4
        if (ip.isEmpty()) return
        var ok = false
        var rtt = -1.0
        val t0 = System.currentTimeMillis()
        try {
            val sock = DatagramSocket()
            try {
                // An unprotected probe would go through the tunnel, so a failed protect fails the
                // probe (the exception is counted below).
                check(socketProtector(sock)) { "protect falhou" }
                sock.soTimeout = PROBE_TIMEOUT_MS.toInt()
                val ping = byteArrayOf(0x50)
                val dest = InetSocketAddress(InetAddress.getByName(ip), UDP_HEARTBEAT_PORT)
                sock.send(DatagramPacket(ping, ping.size, dest))
                val buf = ByteArray(64)
                val resp = DatagramPacket(buf, buf.size)
                // withTimeoutOrNull cannot interrupt the blocking receive; soTimeout is what
                // really ends the wait, and either way null or false counts as a failed probe.
                val received = withTimeoutOrNull(PROBE_TIMEOUT_MS) {
                    try { sock.receive(resp); true } catch (_: Exception) { false }
                }
                if (received == true) {
                    ok = true
                }
            } finally {
                sock.close()
            }
            // The elapsed time includes creating the socket, DNS resolution and the send, so the
            // RTT is an upper estimate of the network round trip.
            val elapsed = System.currentTimeMillis() - t0
            if (ok) rtt = elapsed.toDouble()
        } catch (e: Exception) {
            // erro de socket conta como falha
        }
        stateMutex.withLock { updateProbe(c, ok, rtt) }
    }

    private fun updateProbe(c: CarrierEndpoint, ok: Boolean, rtt: Double) {
        val name = c.name
        // getOrPut keeps probes working for a carrier whose history was reset by loadCarriers
        // while the probe ran; the caller holds stateMutex, as loadCarriers does.
        val hist = rttHistory.getOrPut(name) { ArrayDeque() }
        if (ok) {
            if (hist.size >= RTT_HISTORY_SIZE) hist.removeFirst()
            hist.addLast(rtt)
            c.avgRttMs = hist.average()
            c.lastSeen = Instant.now()
            // A success lowers the failure counter by one, down to no less than 0, so recovery
            // from 10 failures takes 10 successful probes.
            lossWindow[c.name] = (lossWindow[c.name] ?: 0).let { (it - 1).coerceAtLeast(0) }
        } else {
            // Falha: incrementa loss window (até RTT_HISTORY_SIZE)
            lossWindow[c.name] = ((lossWindow[c.name] ?: 0) + 1).coerceAtMost(RTT_HISTORY_SIZE)
        }
        // Loss% = contador de falhas sobre a janela de RTT_HISTORY_SIZE.
        c.lossPct = ((lossWindow[c.name] ?: 0) * 100.0) / RTT_HISTORY_SIZE
    }

    /**
     * score = avg_rtt + loss% * 100 → quanto menor, melhor.
     * Carrier "morto" = último heartbeat > DEAD_THRESHOLD_MS atrás ou sem RTT → score = Double.MAX_VALUE.
     */
    private fun computeScores() {
        val now = Instant.now()
        for (c in carriers) {
            // lastSeen is updated only on a successful probe; a carrier that never answered has no
            // RTT sample, so the avgRttMs < 0 test covers the case where lastSeen alone is not
            // enough.
            val isDead = (now.toEpochMilli() - c.lastSeen.toEpochMilli()) > DEAD_THRESHOLD_MS
                || c.avgRttMs < 0
            if (isDead) {
                c.score = Double.MAX_VALUE
                continue
            }
            // RTT base + penalty de perda
            c.score = c.avgRttMs + (c.lossPct * 100)  // 5% loss = +500ms score
        }
    }

    /**
     * Calcula rotas multipath: endpoint multipath do SP sticky (setMultipathSp)
     * + endpoint Tisai do MAO eleito pra esse SP.
     *
     * MAO = carrier proxy (não SP direto), vivo, com endpoint Tisai pro SP:
     *  - sem MAO ainda: adota o melhor score bruto
     *  - MAO morto: troca imediata
     *  - candidato melhor por >= MULTIPATH_DIFF_THRESHOLD_MS em 27 dos últimos 30 ticks: troca
     */
    fun computeMultipathRoutes(maxDiffMs: Double = MULTIPATH_DIFF_THRESHOLD_MS): List<String> {
        val routes = mutableListOf<String>()
        val sp = lastMultipathSp ?: return routes  // SP ainda não decidido → sem multipath

        // ── Step 1: candidatos MAO = qualquer carrier proxy NÃO-SP, vivo, com portTisai pro SP
        val candidatos = carriers.filter {
            !isSpDirect(it.name) && it.score < Double.MAX_VALUE && it.tisaiMultipathEndpointFor(sp.name) != null
        }
        // MAO: candidato com MELHOR SCORE BRUTO (não proactive).
        val maoMelhorBruto = candidatos.minByOrNull { it.score }

        // a) sticky não-inicializado (primeiro runtime)
        if (lastMaoCarrier == null) {
            lastMaoCarrier = maoMelhorBruto
        }
        // b) MAO morto: troca imediata
        else if (lastMaoCarrier!!.score >= Double.MAX_VALUE && maoMelhorBruto != null) {
            Log.i(TAG, "MAO morto (${lastMaoCarrier!!.name}), troca → ${maoMelhorBruto.name}")
            lastMaoCarrier = maoMelhorBruto
            maoWinHistory.clear()
        }
        // c) comparação: melhor difere >= threshold E venceu janela (27/30 ticks)
        else if (maoMelhorBruto != null && maoMelhorBruto.name != lastMaoCarrier!!.name) {
            val atual = lastMaoCarrier!!
            val diffMs = atual.score - maoMelhorBruto.score
            val ehMelhor = diffMs >= maxDiffMs
            // A tick is recorded only while the best candidate differs from the current MAO, so
            // the window can mix different winners; it is cleared on every MAO change so old votes
            // never carry over.
            maoWinHistory.addLast(if (ehMelhor) maoMelhorBruto.name else null)
            while (maoWinHistory.size > SWAP_DECISION_WINDOW) maoWinHistory.removeFirst()
            if (maoWinHistory.size >= SWAP_DECISION_WINDOW) {
                val countWin = maoWinHistory.count { it == maoMelhorBruto.name }
                // With a window of 30 and a ratio of 0.90 the threshold is 27.0, so 27 of the last
                // 30 ticks must name this same candidate; null ticks and ticks that named a
                // different candidate both count against it.
                if (countWin >= (SWAP_DECISION_WINDOW * SWAP_WIN_RATIO)) {
                    Log.i(TAG, "MAO swap: ${atual.name} → ${maoMelhorBruto.name} [$countWin/$SWAP_DECISION_WINDOW ticks]")
                    lastMaoCarrier = maoMelhorBruto
                    maoWinHistory.clear()
                }
            }
        }
        // d) sem candidato melhor: registra tick sem vencedor
        else {
            maoWinHistory.addLast(null)
            while (maoWinHistory.size > SWAP_DECISION_WINDOW) maoWinHistory.removeFirst()
        }

        // If no MAO was ever chosen and there are no candidates, both are null and only the SP
        // route is returned.
        val mao = lastMaoCarrier ?: maoMelhorBruto
        val tisaiEp = mao?.tisaiMultipathEndpointFor(sp.name)

        // ── Step 2: rota do SP + endpoint Tisai do MAO
        sp.endpointForMultipath?.let { routes += it }
        tisaiEp?.let { routes += it }
        return routes
    }

    /**
     * Score "proativo": bruto + SP_DIRECT_PENALTY_MS pra carrier que não é SP direto.
     * Carrier morto mantém o score de morto.
     */
    private fun proactiveScore(c: CarrierEndpoint): Double =
        if (c.score >= Double.MAX_VALUE) c.score
        else c.score + (if (isSpDirect(c.name)) 0.0 else SP_DIRECT_PENALTY_MS)

    /**
     * Resolve qual carrier DIRETO-SP o gateway usa pra relay outbound.
     * Se carrier já É SP direto: usa carrier. Senão (carrier é proxy MAO),
     * usa o SP marcado pra Multipath (set via setMultipathSp) se vivo. Fallback:
     * menor bruto entre SPs diretos vivos.
     */
    fun resolveSpRelay(carrier: CarrierEndpoint?): CarrierEndpoint? {
        carrier ?: return null
        // A direct SP carrier is returned even when it is dead; the liveness checks below apply
        // only to proxies.
        if (isSpDirect(carrier.name)) return carrier
        // Usa o SP multipath sticky se vivo
        lastMultipathSp?.takeIf { it.score < Double.MAX_VALUE }?.let { return it }
        // Fallback: menor bruto entre SPs diretos vivos
        return carriers
            .filter { isSpDirect(it.name) && it.score < Double.MAX_VALUE }
            .minByOrNull { it.score }
    }

    /**
     * Decide swap por janela proativa:
     *  - bruto + penalty(carrier≠SP-direto) → score proativo
     *  - a cada tick, esse carrier vira candidato só se diff vs ativo >= SWITCH_MIN_SCORE_DIFF_MS
     *  - distância SUSTENTADA: emite SÓ se ≥ 27 dos últimos 30 ticks (≈150s) foram pro mesmo carrier
     *  - debounce 3min entre trocas
     *  - anti ping-pong 10min por direção (não pode voltar pro carrier que abandonou)
     */
    private fun maybeSwitch() {
        val active = this.active ?: return
        val now = Instant.now()
        // Debounce 3min pós último switch (anti-flapping)
        if (now.toEpochMilli() - lastSwitchAt.toEpochMilli() < SWITCH_HYSTERESIS_MS) return

        // Sweep ping-pong stale
        blockedReturnDirection.entries.removeAll { now.toEpochMilli() - it.value.toEpochMilli() >= PING_PONG_COOLDOWN_MS }

        val activeName = active.name
        // Só SPs diretos são candidatos aqui; MAO é gerenciado em computeMultipathRoutes.
        val candidates = carriers.filter { c ->
            isSpDirect(c.name) &&
            c.score < Double.MAX_VALUE &&
            !blockedReturnDirection.containsKey("${activeName}->${c.name}")
        }.sortedBy { proactiveScore(it) }

        if (candidates.isEmpty()) {
            recordTickWinner(null)
            return
        }

        val best = candidates.first()
        // The active carrier may be a proxy, and then it carries the 47ms penalty, which makes a
        // direct SP easier to prefer; a dead active stays at MAX_VALUE, so any live candidate
        // passes the 80ms difference.
        val activePro = proactiveScore(active)
        val bestPro = proactiveScore(best)
        // Winner do tick só conta se vencedor≠ativo E diff proativo ≥ MIN
        val tickWinner: String? = if (best.name != activeName) {
            val diff = activePro - bestPro
            // Example: active proxy at raw 100 gives proactive 147; an SP at 60 gives a diff of 87
            // >= 80, so the SP wins this tick.
            if (diff >= SWITCH_MIN_SCORE_DIFF_MS) best.name else null
        } else null
        recordTickWinner(tickWinner)

        // No decision is made until the window is full, so after start or after a switch at least
        // 30 ticks (about 150s at 5s each) must pass before the next switch.
        if (swapWinHistory.size < SWAP_DECISION_WINDOW) return

        // Conta ticks por carrier candidato
        val tally = swapWinHistory.filterNotNull().groupingBy { it }.eachCount()
        // Only the most frequent non-null winner is checked; null ticks lower no count but still
        // take slots in the 30-tick window.
        val top = tally.entries.sortedByDescending { it.value }.firstOrNull() ?: return
        if (top.value < SWAP_DECISION_WINDOW * SWAP_WIN_RATIO) return  // ainda não sustentado

        val sustained = carriers.firstOrNull { it.name == top.key } ?: return
        if (sustained.name == activeName) return

        Log.i(TAG, "switch decidido: $activeName(p=${activePro.toInt()}) → ${sustained.name}(p=${proactiveScore(sustained).toInt()}) [${top.value}/$SWAP_DECISION_WINDOW]")
        lastSwitchAt = Instant.now()
        // This blocks the reverse direction new->old for PING_PONG_COOLDOWN_MS; candidates are
        // filtered by the key "active->candidate", so the abandoned carrier cannot win while the
        // block lasts.
        blockedReturnDirection["${sustained.name}->$activeName"] = Instant.now()
        swapWinHistory.clear()
        // tryEmit does not suspend; with extraBufferCapacity 4 it drops the event if the buffer is
        // full, yet the debounce, block and window reset already took effect.
        _switchRequested.tryEmit(active to sustained)
    }

    private fun recordTickWinner(name: String?) {
        swapWinHistory.addLast(name)
        while (swapWinHistory.size > SWAP_DECISION_WINDOW) swapWinHistory.removeFirst()
    }
}
