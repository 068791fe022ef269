package com.evnotia.android.service.multipath

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 🌐 Multi-path via proxy userspace em loopback.
 *
 * Como funciona: o WG do celular se aponta pra `127.0.0.1:51830`. Pra cada
 * pacote recebido: `lastClientEndpoint = sender` (atualiza o alvo do reply)
 * e replica o payload em TODOS os sockets `protect`ed (um por rota)
 * apontados pro WG do SERVIDOR. Reply do servidor chega num `protect`ed
 * socket por rota e é encaminhado pro WG do celular.
 *
 * Thread-safety: rotas em `AtomicReference<List<RouteOut>>`; troca atômica
 * em `updateRoutes`. `lastClientEndpoint` é `@Volatile`. Adição/remoção de
 * rota serializadas por `Mutex`. `DatagramSocket.send/receive` thread-safe.
 *
 * Observabilidade: contadores por rota (`recvCount`) + totais da sessão,
 * expostos via [getStats].
 */
class MultipathRouterService(
    private val socketProtector: (DatagramSocket) -> Boolean,
) {

    /** Uma rota de saída = UM socket `protect`ed apontado pro WG do SERVIDOR
     *  naquela rota. */
    private class RouteOut(
        val destination: InetSocketAddress,
        val outSocket: DatagramSocket,
    ) {
        val displayDestination = "${destination.address.hostAddress}:${destination.port}"
        var loopJob: Job? = null
        val recvCount = AtomicLong(0)   // replies vindos por esta rota (prova se a rota funciona)
    }

    private val routesRef = AtomicReference<List<RouteOut>>(emptyList())
    private val routesMutex = Mutex()

    private var loopback: DatagramSocket? = null
    @Volatile
    private var lastClientEndpoint: SocketAddress? = null

    private var scope: CoroutineScope? = null

    // Observabilidade da sessão
    private val totalSent = AtomicLong(0)

    // ───── Sequence number anti-duplicação ─────
    // Fan-out envia em TODAS as rotas, então duplicatas chegando via paths
    // diferentes são esperadas e descartadas pelo seq.
    private val sendSeq = AtomicLong(0)
    private val totalDedup = AtomicLong(0)
    private val totalGaps = AtomicLong(0)
    private val totalMissedSeqs = AtomicLong(0)

    /** Sliding window anti-replay (Set<Long>). Cap ~4096 com rotação current→previous. */
    private var recvSeqCurrent = HashSet<Long>()
    private var recvSeqPrevious = HashSet<Long>()
    private val recvSeqLock = Any()
    @Volatile
    private var lastRecvSeqValid = false
    @Volatile
    private var lastRecvSeq: Long = 0

    /**
     * True only between a successful bind and stop(). After stop() both loopback and scope are
     * null.
     */
    fun isRunning(): Boolean = loopback != null && scope?.isActive == true

    val currentRoutes: List<String>
        get() = routesRef.get().map { it.displayDestination }

    /** (totalEnviados, totalRecebidosAcrossRoutes) — pro stats string. */
    fun getStats(): Pair<Long, Long> {
        val routes = routesRef.get()
        var recv = 0L
        // This sum covers only the routes that are currently active. Removing a route throws its
        // counts away.
        for (r in routes) recv += r.recvCount.get()
        return totalSent.get() to recv
    }

    /**
     * Liga o proxy + cria sockets pras rotas iniciais. Todo socket de rota é
     * `protect`ed antes de qualquer `send/receive` (evita loop pelo túnel).
     *
     * @return true se iniciou; false se `initialRoutes` vazio ou se TODAS as
     *         rotas falharam no protect (nenhum socket de saída → sem caminho
     *         de saída → abortar, não silenciar o túnel num buraco preto).
     */
    suspend fun start(initialRoutes: List<String>): Boolean {
        // Calling start again while running only swaps the routes. The loopback socket and the
        // counters of the current session are kept; with no route left it answers false.
        if (isRunning()) {
            updateRoutes(initialRoutes)
            return routesRef.get().isNotEmpty()
        }
        if (initialRoutes.isEmpty()) {
            Log.w(TAG, "start sem rotas — abortando")
            return false
        }
        return try {
            val lb = DatagramSocket(null as SocketAddress?)
            // SO_REUSEADDR DEVE ser setado ANTES do bind, pra permitir rebind
            // da 51830 logo após um stop anterior.
            lb.reuseAddress = true
            // Bind em 127.0.0.1:51830 (somente loopback).
            lb.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), LISTEN_PORT))
            tryConfigureBuffers(lb)
            loopback = lb
            Log.i(TAG, "loopback bind $LOOPBACK_ENDPOINT (SO_REUSEADDR=true)")

            // Cria o scope ANTES de updateRoutes pra que os recv loops das
            // rotas novas possam ser lançados.
            val newScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            scope = newScope

            updateRoutes(initialRoutes) // cria sockets de saída + protect

            // Se NENHUMA rota subiu (todos os protect falharam), não há caminho
            // de saída — fail-fast e derruba o túnel em vez de ficar silencioso.
            if (routesRef.get().isEmpty()) {
                Log.e(TAG, "start: nenhuma rota cabivel (protect falhou em TODAS) — abortando")
                // stop() releases the loopback that was already bound, so a later start can bind
                // LISTEN_PORT again.
                stop()
                return false
            }

            // Loopback recv→replica em todas as rotas. Inicia DEPOIS dos sockets
            // prontos — sem janela de pacote "morto".
            newScope.launch { loopbackRecvLoop() }

            Log.i(TAG, "iniciado (${routesRef.get().size} paths)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "falha start: ${e.message}", e)
            stop()
            false
        }
    }

    /**
     * Atualiza rotas em runtime. Mantém socket + receive loop das rotas que
     * continuam disponíveis, fecha os removidos, cria os novos.
     */
    suspend fun updateRoutes(newRoutes: List<String>) {
        val parsed = newRoutes.mapNotNull { parseEndpoint(it) }

        routesMutex.withLock {
            // Works on a copy and publishes it with a single set. Loops that read routesRef never
            // see a half-updated list.
            val oldList = routesRef.get().toMutableList()

            // Fecha rotas que saíram.
            val keepSet = parsed.toSet()
            // Routes are matched by InetSocketAddress equality. A destination that stays in the
            // list keeps its socket, its counter and its loop.
            val toRemove = oldList.filter { it.destination !in keepSet }
            for (old in toRemove) {
                try { old.loopJob?.cancel() } catch (_: Exception) {}
                try { old.outSocket.close() } catch (_: Exception) {}
                oldList.remove(old)
                Log.i(TAG, "- ${old.displayDestination}")
            }

            // Cria sockets pras rotas novas.
            val existingSet = oldList.map { it.destination }.toSet()
            // Duplicate strings that resolve to the same endpoint are removed by keepSet only when
            // deciding what to remove. Here every occurrence in parsed that is not already in
            // existingSet gets its own socket.
            val toAdd = parsed.filter { it !in existingSet }
            for (newDest in toAdd) {
                try {
                    // Each route uses its own ephemeral port, so replies from different paths come
                    // back on separate sockets. That is what makes the per-route recvCount
                    // possible.
                    val outSocket = DatagramSocket()  // bind no ephemeral
                    tryConfigureBuffers(outSocket)
                    // protect ANTES de qualquer send — caso contrário o pacote
                    // vai pro túnel, criando loop. Se o protect FALHAR não
                    // criamos a rota: um route sem protect causa loop (todo UDP
                    // volta pro túnel) + sem internet.
                    val protected = try {
                        socketProtector(outSocket)
                    } catch (e: Exception) {
                        Log.e(TAG, "socketProtector EXCEPTION pra $newDest: ${e.message}", e)
                        false
                    }
                    if (!protected) {
                        Log.e(TAG, "protect() FALHOU pro destino $newDest — pulando rota (sem isso causa loop e sem internet)")
                        try { outSocket.close() } catch (_: Exception) {}
                        continue
                    } else {
                        Log.i(TAG, "protect() OK pra $newDest")
                    }
                    // Sem connect() no socket de saída: o fan-out usa
                    // send(packet-com-destino). Manter o socket desconectado é
                    // o que permite o recv loop (abaixo) aceitar replies de QUALQUER
                    // origem:porta.
                    val ro = RouteOut(destination = newDest, outSocket = outSocket)
                    oldList.add(ro)
                    // Recv loop em background: recebe do WG-server e encaminha
                    // pro lastClientEndpoint (atualizado a cada cliente packet).
                    ro.loopJob = scope?.launch { routeRecvLoop(ro) }
                    Log.i(TAG, "+ ${ro.displayDestination}")
                } catch (e: Exception) {
                    Log.e(TAG, "criar socket pra $newDest: ${e.message}", e)
                }
            }

            // Atomic swap.
            routesRef.set(oldList.toList())
        }
    }

    fun stop() {
        try {
            // Cancelling the scope does not unblock the blocking receive calls on IO. The loops
            // actually exit when their sockets are closed just below.
            scope?.cancel()
            scope = null

            val snap = routesRef.get()
            for (r in snap) {
                try { r.loopJob?.cancel() } catch (_: Exception) {}
                try { r.outSocket.close() } catch (_: Exception) {}
            }
            routesRef.set(emptyList())

            try { loopback?.close() } catch (_: Exception) {}
            loopback = null
            lastClientEndpoint = null

            // Reset anti-dup state for next session.
            synchronized(recvSeqLock) {
                recvSeqCurrent.clear()
                recvSeqPrevious.clear()
            }
            // Sequence numbers restart at 1 in each session. That is why the seen-seq window and
            // lastRecvSeqValid are cleared together here, so new seqs are not mistaken for
            // duplicates of the previous session.
            sendSeq.set(0)
            lastRecvSeqValid = false

            // Totals such as totalSent and totalDedup are not reset here, so the log adds up
            // across sessions. Only recvCount is per route.
            logSessionStats(snap)
            Log.i(TAG, "parado")
        } catch (e: Exception) {
            Log.e(TAG, "erro stop: ${e.message}", e)
        }
    }

    /**
     * Loop em `Dispatchers.IO`: bloqueia no `loopback.receive` esperando o WG
     * do celular (pacote de `127.0.0.1:ephemeral`), atualiza `lastClientEndpoint`
     * e replica o payload em todos os sockets `protect`ed apontados pro WG do
     * servidor. Roda até `loopback.close()` no `stop()` (SocketException → sai).
     */
    private fun loopbackRecvLoop() {
        val socket = loopback ?: return
        val recvBuf = ByteArray(RECV_BUFFER_BYTES)
        val pkt = DatagramPacket(recvBuf, recvBuf.size)
        // Envelope de saída: header de seq + payload original. Buffer grande o
        // suficiente pra corpo + header.
        val envBuf = ByteArray(RECV_BUFFER_BYTES + SEQ_HEADER_SIZE)
        while (true) {
            try {
                socket.receive(pkt)
                // The reply target always follows the phone's most recent source port. If WG
                // rebinds its local port, replies move with it on the next packet.
                lastClientEndpoint = pkt.socketAddress
                val routes = routesRef.get()
                // With no routes, the packet is dropped before a seq is assigned, so no gap
                // appears on the receiving side.
                if (routes.isEmpty()) continue

                // Registra e encapsula uma vez por pacote, fan-out ao N sockets.
                // Envelope: [SEQ_MAGIC_HEAD][seq 4B][SEQ_MAGIC_TAIL][orig].
                totalSent.incrementAndGet()
                val origLen = pkt.length
                // Each client packet gets one sequence number, shared by every route copy. The
                // receiving side relies on this to recognise the same packet arriving over
                // different paths.
                val seq = sendSeq.incrementAndGet()
                envBuf[0] = SEQ_MAGIC_HEAD
                // Only the low 32 bits of seq are written, most significant byte first, to match
                // the decoding in routeRecvLoop. Example: seq 258 is written as 00 00 01 02.
                envBuf[1] = (seq ushr 24).toByte()
                envBuf[2] = (seq ushr 16).toByte()
                envBuf[3] = (seq ushr 8).toByte()
                envBuf[4] = seq.toByte()
                envBuf[5] = SEQ_MAGIC_TAIL
                // The payload is copied after the 6-byte header. envBuf is sized RECV_BUFFER_BYTES
                // + SEQ_HEADER_SIZE, so even a full 65536-byte datagram fits.
                System.arraycopy(recvBuf, 0, envBuf, SEQ_HEADER_SIZE, origLen)

                for (route in routes) {
                    try {
                        // send(packet-com-destino-da-rota) — o socket NÃO está
                        // conectado (veja updateRoutes), então o destino por
                        // chamada direciona cada pacote ao endpoint da sua rota.
                        val out = DatagramPacket(envBuf, SEQ_HEADER_SIZE + origLen, route.destination)
                        route.outSocket.send(out)
                    } catch (e: Exception) {
                        Log.w(TAG, "send ${route.displayDestination}: ${e.message}")
                    }
                }
            } catch (e: SocketException) {
                // Closing the socket in stop() makes receive throw. isClosed tells a normal
                // shutdown apart from a transient error, which only gets logged while the loop
                // keeps going.
                if (socket.isClosed) return
                Log.w(TAG, "loopbackRecvLoop socket: ${e.message}")
            } catch (e: Exception) {
                if (scope?.isActive != true) return
                Log.w(TAG, "loopbackRecvLoop: ${e.message}")
            }
        }
    }

    /**
     * Loop em `Dispatchers.IO`: bloqueia no `route.outSocket.receive` e
     * encaminha cada resposta pro `lastClientEndpoint` (o WG do celular que
     * mandou o pacote original). Sem `lastClientEndpoint` ainda (nenhum
     * pacote do cliente recebido), ignora — não tem destino.
     */
    private fun routeRecvLoop(route: RouteOut) {
        val buf = ByteArray(RECV_BUFFER_BYTES)
        val pkt = DatagramPacket(buf, buf.size)
        while (true) {
            try {
                route.outSocket.receive(pkt)
                // No reply can be forwarded until the phone has sent at least one packet. Until
                // then, replies are read and discarded so the socket buffer does not fill up.
                val client = lastClientEndpoint ?: continue
                val lbSocket = loopback ?: continue

                // Anti-dup: só pacotes com o magic (0xAA ... 0x55) carregam seq.
                // Se o magic não bate, o pacote passa todo, sem validação de seq.
                var bodyOff = 0
                var bodyLen = pkt.length
                // The check is strictly greater than, so a 6-byte datagram that is only a header
                // with an empty body is forwarded unchanged, header included. The rest of the
                // packet is never validated.
                if (bodyLen > SEQ_HEADER_SIZE &&
                    buf[0] == SEQ_MAGIC_HEAD &&
                    buf[5] == SEQ_MAGIC_TAIL) {
                    // Rebuilds the 32-bit sequence big-endian from bytes 1..4. Masking each byte
                    // with 0xFF stops sign extension: byte 0xFF would otherwise become -1 and
                    // corrupt the upper bits. Example: bytes 00 00 01 02 give 258.
                    val s = ((buf[1].toLong() and 0xFFL) shl 24) or
                            ((buf[2].toLong() and 0xFFL) shl 16) or
                            ((buf[3].toLong() and 0xFFL) shl 8)  or
                            (buf[4].toLong() and 0xFFL)

                    // The first copy to arrive, through any route, wins. Later copies of the same
                    // seq are counted in totalDedup and are never sent to the client.
                    if (isDuplicateSeq(s)) {
                        totalDedup.incrementAndGet()
                        continue
                    }

                    // Gap detection (observação, não bloqueio)
                    if (lastRecvSeqValid && s > lastRecvSeq + 1) {
                        val missed = s - lastRecvSeq - 1
                        totalMissedSeqs.addAndGet(missed)
                        totalGaps.incrementAndGet()
                        Log.d(TAG, "gap: seq $lastRecvSeq→$s (missed=$missed) via ${route.displayDestination}")
                    }
                    // A late copy of a lower seq does not move the mark back.
                    if (!lastRecvSeqValid || s > lastRecvSeq) lastRecvSeq = s
                    lastRecvSeqValid = true

                    bodyOff = SEQ_HEADER_SIZE   // strip o header de 6
                    bodyLen -= SEQ_HEADER_SIZE
                }

                route.recvCount.incrementAndGet()
                lbSocket.send(DatagramPacket(buf, bodyOff, bodyLen, client))
            } catch (e: SocketException) {
                // This is true both on a full stop and when updateRoutes removes this route.
                // Cancelling the Job alone would not unblock the receive call.
                if (route.outSocket.isClosed) return
                Log.w(TAG, "[${route.displayDestination}] socket: ${e.message}")
            } catch (e: Exception) {
                if (scope?.isActive != true) return
                Log.w(TAG, "[${route.displayDestination}] recv: ${e.message}")
            }
        }
    }

    /** Sliding window (current + previous) de seqs já vistos. Retorna true se dup. */
    private fun isDuplicateSeq(seq: Long): Boolean {
        synchronized(recvSeqLock) {
            // Checking both generations keeps at least RECV_SEQ_WINDOW recent seqs in memory.
            // After rotation the older generation is thrown away whole, so a copy older than
            // roughly two windows is no longer detected.
            if (seq in recvSeqCurrent || seq in recvSeqPrevious) return true
            recvSeqCurrent.add(seq)
            // Rotation happens when current passes 4096 entries. Memory stays bounded at about
            // 8194 Longs in total.
            if (recvSeqCurrent.size > RECV_SEQ_WINDOW) {
                recvSeqPrevious = recvSeqCurrent
                recvSeqCurrent = HashSet()
            }
            return false
        }
    }

    private fun logSessionStats(snapshot: List<RouteOut> = routesRef.get()) {
        if (snapshot.isEmpty()) return
        Log.i(
            TAG,
            "stats sessao: enviados=${totalSent.get()} " +
                "dedup=${totalDedup.get()} gaps=${totalGaps.get()} " +
                "seqs_perdidos=${totalMissedSeqs.get()}"
        )
        for (r in snapshot) {
            Log.i(TAG, "  ${r.displayDestination}: recv=${r.recvCount.get()}")
        }
    }

    /** Sobe os buffers de receive/send (proteção contra drop em bursts). */
    private fun tryConfigureBuffers(s: DatagramSocket) {
        // Each size is set separately, and the system may cap or ignore the value. A failure in
        // one does not stop the other.
        try { s.receiveBufferSize = SOCKET_BUFFER_BYTES } catch (_: Exception) {}
        try { s.sendBufferSize = SOCKET_BUFFER_BYTES } catch (_: Exception) {}
    }

    /** Parse "203.0.113.1:51830" ou "[::1]:51830". Retorna null se inválido. */
    private fun parseEndpoint(s: String): InetSocketAddress? {
        val t = s.trim()
        if (t.isEmpty()) return null
        return try {
            val (host, portStr) = if (t.startsWith("[")) {
                val end = t.indexOf("]:")
                if (end < 0) { Log.w(TAG, "rota IPv6 invalida (sem ]: ): $s"); return null }
                t.substring(1, end) to t.substring(end + 2)
            } else {
                // lastIndexOf is used because the port is always after the last ':'. A bare IPv6
                // address without brackets gets split at its final ':' and is usually rejected by
                // getByName or toInt.
                val idx = t.lastIndexOf(':')
                if (idx < 0) { Log.w(TAG, "rota sem porta: $s"); return null }
                t.substring(0, idx) to t.substring(idx + 1)
            }
            // getByName also accepts a hostname and may block resolving it over DNS. An
            // out-of-range port makes the constructor throw, and the route is then ignored.
            InetSocketAddress(InetAddress.getByName(host), portStr.toInt())
        } catch (e: Exception) {
            Log.w(TAG, "rota invalida ignorada: $s (${e.message})")
            null
        }
    }

    companion object {
        private const val TAG = "MultipathRouter"
        /** Porta local do proxy (o WG do celular manda pra 127.0.0.1:LISTEN_PORT). */
        const val LISTEN_PORT = 51830
        /** Endpoint loopback do proxy. */
        const val LOOPBACK_ENDPOINT = "127.0.0.1:$LISTEN_PORT"
        private const val SOCKET_BUFFER_BYTES = 4 * 1024 * 1024
        private const val RECV_BUFFER_BYTES = 65536
        /** Tamanho do header anti-dup: 1B magic head + 4B seq + 1B magic tail. */
        private const val SEQ_HEADER_SIZE = 6
        // Magic bytes 0xAA/0x55 pra minimizar colisão com pacote WG sem
        // header. WG começa em 0x01/0x02/0x03/0x04 — nunca colide com 0xAA.
        // Se o magic não bate, o pacote passa todo.
        private const val SEQ_MAGIC_HEAD: Byte = 0xAA.toByte()
        private const val SEQ_MAGIC_TAIL: Byte = 0x55
        /** Cap da janela anti-dup. current→previous rotaciona ao bater. */
        private const val RECV_SEQ_WINDOW = 4096
    }
}
