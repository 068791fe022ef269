/*
 * Runs the device VPN: an intent action either prepares a local multipath relay, brings a
 * WireGuard tunnel up through that relay, or tears everything down. After bringing up the tunnel,
 * it watches the link to tell a failed relay from a failed user connection. The CONNECT path
 * prepares the relay first, then builds a one-peer tunnel whose endpoint is the loopback relay,
 * then starts one monitor coroutine kept in heartbeatJob. Both monitors call the same triage
 * routine, which probes the gateway, then the internet outside the tunnel, then waits out a grace
 * period before a full disconnect. State, counters, latency and triage events live in the
 * companion so the UI can observe them without binding, next to the shared backend and current
 * tunnel.
 */
package com.evnotia.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnotia.android.service.multipath.MultiCarrierManager
import com.evnotia.android.service.multipath.MultipathRouterService
import com.evnotia.android.ui.screen.main.MainActivity
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Serviço VPN que gerencia o túnel WireGuard via GoBackend.
 * Mede latência com heartbeat UDP, faz triagem automática
 * gateway vs carrier e desconecta após 60s sem internet do usuário.
 */
class EvnoTiaVpnService : VpnService() {

    /**
     * Everything here outlives a single service instance; backend is replaced on each onCreate,
     * and currentTunnel is set only by connect and cleared only by connect and disconnect.
     */
    companion object {
        private const val TAG = "EvnoTiaVpnService"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "evnotia_vpn"

        // --- Heartbeat / triagem ---
        private const val HEARTBEAT_PORT = 9988
        /**
         * One probe every 3 s after the previous probe ends, each waiting at most
         * HEARTBEAT_TIMEOUT_MS for a reply, so a fully silent link costs about 3.5 s per cycle.
         */
        private const val HEARTBEAT_INTERVAL_MS = 3000L
        /**
         * Also used as the socket's soTimeout, in ms.
         */
        private const val HEARTBEAT_TIMEOUT_MS = 500
        /**
         * Consecutive misses before triage: on a silent link the misses land about 0.5, 4 and 7.5
         * s after the first lost probe, so triage starts near 7.5 s.
         */
        private const val HEARTBEAT_MAX_FAILURES = 3
        /**
         * Shared by the ICMP reachability check and the TCP connect timeout of the outside-tunnel
         * probe, in ms.
         */
        private const val ICMP_PING_TIMEOUT_MS = 500
        /**
         * A getter, so the system property is read on every access and a value set at runtime
         * applies to the next probe; the default is used only when the property is absent.
         */
        private val EXTERNAL_PING_HOST: String get() = System.getProperty("evnotia.pingHost", "1.1.1.1")
        /**
         * Grace in seconds; waitForInternetRecovery turns it into 60 000 / 2 000 = 30 polls.
         */
        private const val USER_INTERNET_GRACE_S = 60L

        // WireGuard backend (singleton)
        var backend: GoBackend? = null
            /**
             * Only onCreate assigns it, with a new GoBackend bound to the service; outside readers
             * get it read-only.
             */
            private set
        /**
         * Read by both stats helpers and the driver monitor; once it is null, updateStatsExternal
         * returns at once.
         */
        private var currentTunnel: EvnoTiaTunnel? = null

        // Estado exposto para a UI
        private val _vpnState = MutableStateFlow(VpnState.DISCONNECTED)
        /**
         * Starts DISCONNECTED; connect moves it to CONNECTING and then CONNECTED or ERROR, and
         * both monitors keep looping only while it reads CONNECTED.
         */
        val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

        private val _rxBytes = MutableStateFlow(0L)
        /**
         * Cumulative byte counters copied from the backend's peer statistics and reset to 0 by
         * disconnect.
         */
        val rxBytes: StateFlow<Long> = _rxBytes.asStateFlow()

        private val _txBytes = MutableStateFlow(0L)
        val txBytes: StateFlow<Long> = _txBytes.asStateFlow()

        private val _latencyMs = MutableStateFlow<Int?>(null)
        /**
         * Round trip of the last answered UDP heartbeat in ms; null until the first reply and
         * after disconnect, and never written by the driver monitor.
         */
        val latencyMs: StateFlow<Int?> = _latencyMs.asStateFlow()

        // --- Eventos de triagem (UI observa) ---
        private val _carrierDead = MutableSharedFlow<String>(extraBufferCapacity = 1)
        /**
         * The triage events are hot flows with no replay: tryEmit drops a message when nobody
         * collects, and with a collector present the one-slot buffer lets tryEmit succeed without
         * suspending unless an earlier message is still unconsumed.
         */
        val carrierDead: SharedFlow<String> = _carrierDead.asSharedFlow()

        private val _userInternetGone = MutableSharedFlow<String>(extraBufferCapacity = 1)
        /**
         * Emitted when both the gateway probe and the outside probe fail, just before the grace
         * wait starts.
         */
        val userInternetGone: SharedFlow<String> = _userInternetGone.asSharedFlow()

        private val _connectionLost = MutableSharedFlow<String>(extraBufferCapacity = 1)
        /**
         * Emitted only after the grace expires, right before the service disconnects and stops
         * itself.
         */
        val connectionLost: SharedFlow<String> = _connectionLost.asSharedFlow()

        /** Atualiza stats sem instanciar o Service */
        fun updateStatsExternal() {
            // Every peer overwrites both counters in turn, so the last peer iterated sets the
            // values; with the single peer connect configures, those are that peer's totals. A
            // missing peer entry writes 0, and a backend exception is logged and leaves the
            // previous values.
            try {
                val tunnel = currentTunnel ?: return
                val stats = backend?.getStatistics(tunnel)
                stats?.peers()?.forEach { pubKey ->
                    val peerStats = stats.peer(pubKey)
                    _rxBytes.value = peerStats?.rxBytes() ?: 0L
                    _txBytes.value = peerStats?.txBytes() ?: 0L
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao atualizar stats", e)
            }
        }
    }

    // --- Heartbeat / triagem ---
    private var heartbeatJob: Job? = null
    /**
     * Hosts the monitor coroutines on the IO dispatcher; SupervisorJob keeps one failed child from
     * cancelling the scope, and onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // --- Multipath (SP-scoped) ---
    private var multipathRouter: MultipathRouterService? = null
    /**
     * Set together with multipathRouter only after prepareMultipath completes every step.
     */
    private var multiCarrierManager: MultiCarrierManager? = null
    /**
     * Lives in its own scope, not serviceScope, so only stopMultipath's cancel ends this
     * collector.
     */
    private var multipathRoutesJob: Job? = null
    /**
     * Volatile because it is written on prepareMultipath's worker thread and read from the connect
     * thread and from whichever thread runs disconnect.
     */
    @Volatile
    private var multipathActive: Boolean = false

    /**
     * The backend must exist before any CONNECT and the channel before the first startForeground,
     * so both are created here.
     */
    override fun onCreate() {
        super.onCreate()
        backend = GoBackend(this)
        createNotificationChannel()
        Log.d(TAG, "Service criado, GoBackend inicializado")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every branch returns START_NOT_STICKY, so the system does not restart the service after
        // killing it; a null intent or an unknown action does nothing.
        when (intent?.action) {
            "PREPARE_MULTIPATH" -> {
                // Both extras are required and a missing one returns before any work; the
                // preparation runs on a plain thread because prepareMultipath blocks with
                // runBlocking.
                val carriersJson = intent.getStringExtra("carriersJson") ?: return START_NOT_STICKY
                val spName = intent.getStringExtra("spName") ?: return START_NOT_STICKY
                thread {
                    try { prepareMultipath(carriersJson, spName) }
                    catch (e: Exception) { Log.e(TAG, "prepareMultipath: ${e.message}", e) }
                }
            }
            "CONNECT" -> {
                // Any missing required extra returns before startForeground, so no notification is
                // posted; appPackages, gateway, carriersJson and spName are optional, and a blank
                // gateway counts as absent.
                val privateKey = intent.getStringExtra("privateKey") ?: return START_NOT_STICKY
                val publicKey = intent.getStringExtra("publicKey") ?: return START_NOT_STICKY
                val endpoint = intent.getStringExtra("endpoint") ?: return START_NOT_STICKY
                val address = intent.getStringExtra("address") ?: return START_NOT_STICKY
                val dns = intent.getStringExtra("dns") ?: return START_NOT_STICKY
                val allowedIps = intent.getStringArrayListExtra("allowedIps") ?: return START_NOT_STICKY
                val appPackages = intent.getStringArrayListExtra("appPackages")
                val gateway = intent.getStringExtra("gateway")?.takeIf { it.isNotBlank() }
                val carriersJson = intent.getStringExtra("carriersJson")
                val spName = intent.getStringExtra("spName")

                startForeground(NOTIFICATION_ID, buildNotification("Conectando..."))

                // All blocking work runs here, off the main thread: multipath preparation, tunnel
                // setup, then the choice of monitor.
                thread {
                    try {
                        Thread.sleep(500)
                        // Multipath ANTES do WG (connect exige o proxy ativo)
                        if (!carriersJson.isNullOrEmpty() && !spName.isNullOrEmpty()) {
                            try { prepareMultipath(carriersJson, spName) }
                            catch (e: Exception) { Log.e(TAG, "prepareMultipath: ${e.message}", e) }
                        }
                        // connect leaves the state at CONNECTED only when the backend accepted the
                        // tunnel, so a monitor starts only for a tunnel that came up.
                        connect(privateKey, publicKey, endpoint, address, dns, allowedIps, appPackages)
                        if (_vpnState.value == VpnState.CONNECTED) {
                            // With the relay active the driver monitor runs and gateway may be
                            // null; otherwise a gateway is needed for the UDP heartbeat.
                            if (multipathActive) {
                                Log.i(TAG, "Multipath ativo — heartbeat via WG driver (LastHandshake)")
                                startWgDriverMonitor(gateway)
                            } else if (gateway != null) {
                                startHeartbeat(gateway)
                            } else {
                                Log.w(TAG, "Gateway nao informado — heartbeat desativado")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Erro na thread de conexão", e)
                        // Only exceptions that escape connect's own handling, or that are thrown
                        // while starting a monitor, reach here.
                        _vpnState.value = VpnState.ERROR
                    }
                }
            }
            "DISCONNECT" -> {
                // Teardown comes first, then the notification is removed and the service stops;
                // onDestroy runs disconnect again, which finds nothing left to stop and only
                // re-sets the idle values.
                disconnect()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Cria MultiCarrierManager + MultipathRouterService e popula com SP
     * escolhido pelo user. Router fica escutando em 127.0.0.1:51830 (UDP).
     */
    @Synchronized
    @Throws(InterruptedException::class)
    private fun prepareMultipath(carriersJson: String, spName: String) {
        // Every early return below leaves multipathActive false and stores nothing in the fields,
        // so a following connect aborts with ERROR.
        Log.i(TAG, "[Multipath/STEP1] prepareMultipath inicio — spName=$spName, jsonLen=${carriersJson.length}")
        // Because of this guard, checked and set under the method's lock, a PREPARE_MULTIPATH
        // followed by a CONNECT carrying the same carriers builds only one router, even when
        // both workers run at once.
        if (multipathActive) {
            Log.w(TAG, "[Multipath/STEP1] ja ativo, ignorando")
            return
        }
        // TypeToken keeps the generic element type for Gson; malformed JSON throws here, and the
        // catch returns early.
        val type = object : TypeToken<List<MultiCarrierManager.CarrierLoadItem>>() {}.type
        val carriers: List<MultiCarrierManager.CarrierLoadItem> = try {
            Gson().fromJson(carriersJson, type)
        } catch (e: Exception) {
            Log.e(TAG, "[Multipath/STEP2] falha desserializar carriersJson: ${e.message}", e)
            return
        }
        Log.i(TAG, "[Multipath/STEP2] desserializados ${carriers.size} carriers: ${carriers.joinToString { it.name }}")
        if (carriers.isEmpty()) {
            Log.w(TAG, "[Multipath/STEP2] lista vazia, abortando")
            return
        }

        // The manager, and later the router, receive the service's protect function; runBlocking
        // holds this worker thread until loadCarriers completes.
        val mgr = MultiCarrierManager(this::protect).apply {
            runBlocking { loadCarriers(carriers) }
        }
        Log.i(TAG, "[Multipath/STEP3] mgr.loadCarriers ok (${mgr.carriers.size} entries)")
        mgr.setMultipathSp(spName)

        // The lookup needs an exact name match; when it fails, the loaded manager is dropped
        // without ever being started.
        val chosen = mgr.carriers.firstOrNull { it.name == spName }
        if (chosen == null) {
            Log.e(TAG, "[Multipath/STEP4] SP '$spName' nao encontrado entre carriers: ${mgr.carriers.joinToString { it.name }}")
            return
        }
        mgr.setActive(chosen)
        Log.i(TAG, "[Multipath/STEP4] SP escolhido: ${chosen.name} ip=${chosen.publicIpv4} portProxy=${chosen.portProxy} port=${chosen.port}")

        val router = MultipathRouterService(this::protect)
        // Falls back to the WireGuard endpoint when the chosen carrier has no multipath endpoint.
        val primaryEndpoint = chosen.endpointForMultipath ?: chosen.endpointForWg
        // Segunda rota: outro carrier que tenha endpoint multipath para o SP
        val secondary = mgr.carriers.firstOrNull { it.name != chosen.name && it.tisaiMultipathEndpointFor(spName) != null }
        // listOfNotNull drops absent endpoints, so the router starts with zero, one or two routes;
        // for example, a primary endpoint with no qualifying secondary carrier gives exactly one
        // route.
        val initialRoutes = listOfNotNull(primaryEndpoint, secondary?.tisaiMultipathEndpointFor(spName))
        Log.i(TAG, "[Multipath/STEP5] rotas iniciais (${initialRoutes.size}): $initialRoutes")
        // A false result aborts here; the manager was loaded and set active but is neither started
        // nor stored.
        val started = runBlocking { router.start(initialRoutes) }
        if (!started) {
            Log.e(TAG, "[Multipath/STEP5] router.start FALHOU — provavelmente porta 51830 ocupada ou socket protect falhou")
            return
        }
        Log.i(TAG, "[Multipath/STEP5] router.start OK — listening em 127.0.0.1:51830")

        // Reinstala rotas no router quando o manager publica novas
        multipathRoutesJob = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Pushes each published route set unless it is empty or equal to the router's current
            // routes, so an empty publication never clears the routes in use.
            mgr.multipathRoutes.collect { newRoutes ->
                if (newRoutes.isNotEmpty() && newRoutes != router.currentRoutes) {
                    router.updateRoutes(newRoutes)
                    Log.i(TAG, "[Multipath] rotas atualizadas: ${newRoutes.joinToString()}")
                }
            }
        }

        // The fields and the volatile flag are written last, after the router is listening and the
        // manager has started, so a thread that reads multipathActive as true also sees both
        // objects.
        mgr.start()
        multiCarrierManager = mgr
        multipathRouter = router
        multipathActive = true
        Log.i(TAG, "[Multipath] preparado: SP=${spName}, ${carriers.size} carriers carregados, loopback 127.0.0.1:51830")
    }

    /**
     * The route collector is cancelled before the manager and router it links; each stop swallows
     * its own exception, so the later steps still run and the flag always ends false.
     */
    private fun stopMultipath() {
        if (!multipathActive) return
        try { multipathRoutesJob?.cancel() } catch (_: Exception) {}
        multipathRoutesJob = null
        try { multiCarrierManager?.stop() } catch (_: Exception) {}
        multiCarrierManager = null
        try { multipathRouter?.stop() } catch (_: Exception) {}
        multipathRouter = null
        multipathActive = false
        Log.i(TAG, "[Multipath] parado")
    }

    /**
     * Builds a one-peer WireGuard config from the strings and brings the tunnel up through the
     * backend. The endpoint argument is only logged, because the peer always targets the loopback
     * relay. Any exception inside sets ERROR and posts an error notification.
     */
    private fun connect(
        privateKey: String,
        serverPublicKey: String,
        endpoint: String,
        address: String,
        dns: String,
        allowedIps: List<String>,
        appPackages: List<String>? = null
    ) {
        try {
            // Desconecta túnel anterior se existir
            currentTunnel?.let { tunnel ->
                try {
                    // The previous tunnel is forgotten even if bringing it down throws.
                    backend?.setState(tunnel, Tunnel.State.DOWN, null)
                    Log.d(TAG, "Túnel anterior desconectado")
                } catch (e: Exception) {
                    Log.w(TAG, "Erro ao desconectar túnel anterior: ${e.message}")
                }
                currentTunnel = null
            }

            _vpnState.value = VpnState.CONNECTING

            // Constrói a interface local
            val interfaceBuilder = Interface.Builder()
                .parsePrivateKey(privateKey)

            // Adiciona addresses separadas por vírgula
            address.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { addr ->
                try {
                    interfaceBuilder.addAddress(InetNetwork.parse(addr))
                    Log.d(TAG, "Interface address: $addr")
                } catch (e: Exception) {
                    Log.w(TAG, "Address inválido: $addr - ${e.message}")
                }
            }

            // Adiciona DNS separados por vírgula
            dns.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { dnsServer ->
                try {
                    // Each entry goes through InetAddress.getByName, so a host name would be
                    // resolved at this point; unresolvable entries are skipped.
                    interfaceBuilder.addDnsServer(InetAddress.getByName(dnsServer))
                } catch (e: Exception) {
                    Log.w(TAG, "DNS inválido: $dnsServer")
                }
            }

            // Se lista de apps vier vazia, NAO aplica filtro algum — tunel
            // pega todo o trafego por default. Com apps selecionados, so
            // trafego desses apps (e do proprio EvnoTia, para o heartbeat)
            // entra no tunel (split tunneling).
            if (!appPackages.isNullOrEmpty()) {
                try {
                    interfaceBuilder.includeApplication("com.evnotia.android")
                    Log.d(TAG, "Split tunnel incluido: com.evnotia.android (self p/ heartbeat)")
                } catch (e: Exception) {
                    Log.w(TAG, "Erro ao auto-incluir EvnoTia no tunel: ${e.message}")
                }
                // Unknown or rejected package names are logged and skipped; the remaining ones
                // still apply.
                for (pkg in appPackages) {
                    try {
                        interfaceBuilder.includeApplication(pkg)
                        Log.d(TAG, "Split tunnel incluído: $pkg")
                    } catch (e: Exception) {
                        Log.w(TAG, "Erro ao incluir $pkg: ${e.message}")
                    }
                }
            }

            // Full proxy: WG SEMPRE via loopback. Se multipath falhou ao ativar,
            // abortamos.
            if (!multipathActive) {
                // The earlier tunnel has already been brought down by the time this check fails,
                // so the service is left with no tunnel and in ERROR.
                Log.e(TAG, "[Proxy] proxy nao esta ativo — abortando connect (full proxy obrigatorio)")
                _vpnState.value = VpnState.ERROR
                updateNotification("Falha: proxy não iniciou")
                return
            }
            val wgEndpoint = MultipathRouterService.LOOPBACK_ENDPOINT
            Log.i(TAG, "[Proxy] WG endpoint = $wgEndpoint (era $endpoint) — full proxy")
            // Persistent keepalive makes WireGuard send a keepalive every 25 s when the tunnel is
            // idle.
            val peerBuilder = Peer.Builder()
                .parsePublicKey(serverPublicKey)
                .parseEndpoint(wgEndpoint)
                .parsePersistentKeepalive("25")

            // Adiciona allowedIps ao peer
            allowedIps.forEach { ip ->
                try {
                    // Invalid entries are skipped the same way as addresses, but allowedIps
                    // entries are not trimmed.
                    peerBuilder.addAllowedIp(InetNetwork.parse(ip))
                    Log.d(TAG, "AllowedIP: $ip")
                } catch (e: Exception) {
                    Log.w(TAG, "AllowedIP inválido: $ip - ${e.message}")
                }
            }

            // Build config passando interface e peer
            val config = Config.Builder()
                .setInterface(interfaceBuilder.build())
                .addPeer(peerBuilder.build())
                .build()

            // Cria túnel
            val tunnel = EvnoTiaTunnel("evnotia")
            // Assigned before setState, so if bringing the tunnel up throws, the reference stays
            // set and the next connect or disconnect tries to bring it down.
            currentTunnel = tunnel

            // Liga o túnel
            backend?.setState(tunnel, Tunnel.State.UP, config)

            // Reached only when setState returned without throwing.
            _vpnState.value = VpnState.CONNECTED
            updateNotification("Conectado")
            Log.d(TAG, "Túnel WireGuard ativo")

        } catch (e: Exception) {
            Log.e(TAG, "Erro ao conectar", e)
            _vpnState.value = VpnState.ERROR
            updateNotification("Erro na conexão")
        }
    }

    /**
     * When triage calls this, stopHeartbeat cancels the very job running the triage, which is why
     * both monitors break out of their loops instead of suspending again.
     */
    private fun disconnect() {
        // Para heartbeat e multipath ANTES do tunel
        stopHeartbeat()
        stopMultipath()
        try {
            currentTunnel?.let { tunnel ->
                backend?.setState(tunnel, Tunnel.State.DOWN, null)
            }
            currentTunnel = null
            // The resets sit inside the try, so if bringing the tunnel down throws, currentTunnel,
            // state and counters keep their previous values.
            _vpnState.value = VpnState.DISCONNECTED
            _rxBytes.value = 0
            _txBytes.value = 0
            _latencyMs.value = null
            Log.d(TAG, "Túnel WireGuard desconectado")
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao desconectar", e)
        }
    }

    /**
     * Inicia heartbeat UDP no gateway. Detecta tunel mudo (UDP bloqueado)
     * em ~9s e dispara triagem. Roda enquanto o túnel estiver conectado.
     */
    private fun startHeartbeat(gateway: String) {
        // Cancels any running monitor first, so heartbeatJob only refers to the newest one.
        stopHeartbeat()
        Log.d(TAG, "Iniciando heartbeat UDP para $gateway:$HEARTBEAT_PORT")

        heartbeatJob = serviceScope.launch {
            var socket: DatagramSocket? = null
            try {
                // The socket isn't passed to protect, so probes use the tunnel whenever the
                // gateway falls inside its routes; the timeout turns a silent link into a
                // SocketTimeoutException after 500 ms.
                socket = DatagramSocket().apply { soTimeout = HEARTBEAT_TIMEOUT_MS }
                // A name-resolution failure here ends the job through the outer catch before any
                // probe is sent.
                val gatewayAddr = InetAddress.getByName(gateway)
                var failures = 0

                // The loop ends on cancellation, when the state leaves CONNECTED, or when triage
                // reports the connection was finalized.
                while (isActive && _vpnState.value == VpnState.CONNECTED) {
                    var ok = false
                    try {
                        val ping = "PING".toByteArray()
                        val start = System.currentTimeMillis()
                        val outPacket = DatagramPacket(ping, ping.size, gatewayAddr, HEARTBEAT_PORT)
                        socket.send(outPacket)

                        val buf = ByteArray(64)
                        val inPacket = DatagramPacket(buf, buf.size)
                        // Any datagram counts as a reply, since its content isn't checked; the
                        // latency spans from send to receive.
                        socket.receive(inPacket)
                        val elapsed = System.currentTimeMillis() - start
                        _latencyMs.value = elapsed.toInt()
                        ok = true
                    } catch (e: SocketTimeoutException) {
                        // normal: timeout de 500ms
                    } catch (e: Exception) {
                        Log.w(TAG, "Erro no heartbeat: ${e.message}")
                    }

                    if (ok) {
                        failures = 0
                    } else {
                        failures++
                        Log.w(TAG, "Heartbeat falhou ($failures/$HEARTBEAT_MAX_FAILURES)")
                        if (failures >= HEARTBEAT_MAX_FAILURES) {
                            // Triage can hold this loop for about a minute during the grace wait;
                            // true resets the count and probing resumes, false ends the loop.
                            val shouldContinue = handleConnectionTriage(gateway)
                            if (!shouldContinue) {
                                break // desconexao finalizou, sai do loop
                            }
                            failures = 0 // reset e continua heartbeat
                        }
                    }
                    // The delay runs after every probe, answered or not, so the period is 3 s plus
                    // the probe's own time.
                    delay(HEARTBEAT_INTERVAL_MS)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Falha ao iniciar heartbeat", e)
            } finally {
                // Closed on every exit, including cancellation and a break after triage.
                socket?.close()
            }
        }
    }

    /**
     * Monitor no nível do driver WG para o modo multipath. Usa o
     * LastHandshake e o RX do peer em vez do heartbeat UDP externo.
     *
     * Dispara triagem após 6 checagens seguidas (a cada 10s) com handshake
     * de 300s ou mais e sem RX crescendo.
     */
    private fun startWgDriverMonitor(gateway: String?) {
        // Replaces any running monitor; gateway may be null here.
        stopHeartbeat()
        Log.d(TAG, "Iniciando WG driver monitor (multipath, LastHandshake < 180s)")
        heartbeatJob = serviceScope.launch {
            var failures = 0
            // -1 means no baseline yet, so the first check after the start or after a triage reset
            // can't see RX as growing.
            var lastRxBytes = -1L
            val staleThresholdS = 300L // 5min
            val checkIntervalMs = 10_000L
            val maxFailures = 6 // 6×10s = 60s sem sinal WG antes de triagem
            // Warm-up: espera 15s antes da primeira checagem para evitar
            // falsos positivos de triagem logo após o WG subir.
            delay(15_000)

            while (isActive && _vpnState.value == VpnState.CONNECTED) {
                try {
                    val tunnel = currentTunnel
                    val wgBackend = backend
                    if (tunnel != null && wgBackend != null) {
                        val stats = wgBackend.getStatistics(tunnel)
                        val peerKey = stats?.peers()?.firstOrNull()
                        val peer = peerKey?.let { stats?.peer(it) }

                        if (peer != null) {
                            val latestMs = peer.latestHandshakeEpochMillis()
                            val nowMs = System.currentTimeMillis()
                            // A zero timestamp means no handshake yet; it is treated as infinitely
                            // old, so the check counts as stale.
                            val handshakeAgeS = if (latestMs > 0) (nowMs - latestMs) / 1000 else Long.MAX_VALUE
                            val rxBytes = peer.rxBytes()

                            // Handshake velho só conta como falha se o RX não cresceu
                            val rxGrowing = lastRxBytes >= 0 && rxBytes > lastRxBytes
                            val stale = handshakeAgeS >= staleThresholdS && !rxGrowing
                            lastRxBytes = rxBytes

                            // Six consecutive stale checks, at least a minute after the 15 s
                            // warm-up, trigger triage, and any healthy check resets the count;
                            // when the tunnel, backend or peer is missing, the check neither
                            // counts nor resets.
                            if (stale) {
                                failures++
                                Log.w(TAG, "WG handshake stale (${handshakeAgeS}s) rx=$rxBytes — $failures/$maxFailures")
                                if (failures >= maxFailures) {
                                    // Without a gateway, the first probe hits the external host
                                    // through the tunnel, so a reply resets the counter; only a
                                    // silent tunnel goes on to the check around it.
                                    val shouldContinue = handleConnectionTriage(gateway ?: EXTERNAL_PING_HOST)
                                    if (!shouldContinue) break
                                    // After a recovered triage, both the failure count and the RX
                                    // baseline start over.
                                    failures = 0
                                    lastRxBytes = -1
                                }
                            } else {
                                failures = 0
                            }
                        }
                    }
                    // Exceptions from the stats call are logged, and the loop keeps its count and
                    // waits the same interval.
                    delay(checkIntervalMs)
                } catch (e: Exception) {
                    Log.w(TAG, "WG driver monitor: ${e.message}")
                    delay(checkIntervalMs)
                }
            }
        }
    }

    /**
     * Triagem de falha: distingue gateway morto (carrier) de internet offline (user).
     *
     * @return true se o heartbeat deve continuar (falso positivo ou user voltou),
     *         false se a conexao foi finalizada.
     */
    private suspend fun handleConnectionTriage(gateway: String): Boolean {
        // Step one: a gateway that answers means the earlier misses were a false alarm.
        if (icmpReachable(gateway)) {
            Log.d(TAG, "Falso positivo do UDP — gateway ICMP OK, resetando")
            return true
        }

        // Step two, probing around the tunnel: working internet means the relay side failed. The
        // tunnel stays up and the state stays CONNECTED; only the monitor stops, and the service
        // takes no further action besides the event.
        if (reachableOutsideTunnel(EXTERNAL_PING_HOST)) {
            Log.w(TAG, "Carrier morreu (gateway ICMP falhou, internet OK) — pedindo reconnect")
            _carrierDead.tryEmit("O servidor parou de responder. Trocando de relay…")
            return false // para o heartbeat
        }

        Log.w(TAG, "Internet do user offline — grace de ${USER_INTERNET_GRACE_S}s")
        _userInternetGone.tryEmit("Sua internet parece estar offline. Aguardando reconexão…")

        // Step three: neither probe answered, so the user's link is presumed down and polled for
        // up to the grace period.
        val restored = waitForInternetRecovery()
        if (restored) {
            Log.d(TAG, "Internet do user voltou — segue conectado")
            return true
        }

        Log.e(TAG, "Internet não voltou em ${USER_INTERNET_GRACE_S}s — desconectando")
        _connectionLost.tryEmit("Sua internet ficou offline por mais de 1 minuto. Desconectamos o EvnoTia.")
        // Desconexao limpa explicita
        disconnect()
        // disconnect has already cancelled the job running this code, so returning false makes the
        // caller break at once instead of suspending on a cancelled job.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return false
    }

    /** Espera internet voltar por até USER_INTERNET_GRACE_S. */
    private suspend fun waitForInternetRecovery(): Boolean {
        // 30 polls of 2 s each, plus up to the probe timeout per poll, so the wait can run
        // somewhat past 60 s.
        val pollMs = 2000L
        val maxAttempts = (USER_INTERNET_GRACE_S * 1000 / pollMs).toInt()
        repeat(maxAttempts) {
            delay(pollMs)
            // Gives up early when the monitor job was cancelled or cleared, or when the state
            // changed, for example after a DISCONNECT during the grace.
            if (!isActiveCoroutine() || _vpnState.value != VpnState.CONNECTED) return false
            if (reachableOutsideTunnel(EXTERNAL_PING_HOST)) return true
        }
        return false
    }

    /**
     * The app's own traffic goes through the tunnel, so the user's internet is probed around it:
     * a protected TCP connection to the host's DNS port.
     */
    private fun reachableOutsideTunnel(host: String): Boolean {
        return try {
            // protect runs before connect so this socket bypasses the VPN; a completed TCP
            // handshake alone counts as reachable, and use closes the socket on every path.
            Socket().use { socket ->
                protect(socket)
                socket.connect(InetSocketAddress(host, 53), ICMP_PING_TIMEOUT_MS)
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "reachableOutsideTunnel($host) falhou: ${e.message}")
            false
        }
    }

    /**
     * heartbeatJob is the job that runs triage in both monitors; a null job reads as inactive.
     */
    private fun isActiveCoroutine(): Boolean = heartbeatJob?.isActive ?: false

    private fun icmpReachable(host: String): Boolean {
        return try {
            // Java's isReachable uses ICMP when permitted and may otherwise fall back to a TCP
            // probe; any exception, including a failed name lookup, counts as unreachable.
            InetAddress.getByName(host).isReachable(ICMP_PING_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.w(TAG, "icmpReachable($host) falhou: ${e.message}")
            false
        }
    }

    private fun stopHeartbeat() {
        // Cancellation is cooperative: the job stops at its next suspension point or isActive
        // check, not instantly.
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Same logic as updateStatsExternal, including the last-peer-wins overwrite, but called on a
     * service instance.
     */
    fun updateStats() {
        try {
            val tunnel = currentTunnel ?: return
            val stats = backend?.getStatistics(tunnel)

            stats?.peers()?.forEach { pubKey ->
                val peerStats = stats.peer(pubKey)
                _rxBytes.value = peerStats?.rxBytes() ?: 0L
                _txBytes.value = peerStats?.txBytes() ?: 0L
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao atualizar stats", e)
        }
    }

    /**
     * Low importance keeps the ongoing notification quiet; creating a channel again with the same
     * id on each onCreate does not duplicate it.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "EvnoTia VPN",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Status da conexão VPN"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(status: String): Notification {
        // Tapping opens the main screen; FLAG_IMMUTABLE is required for PendingIntents on recent
        // Android versions, and FLAG_UPDATE_CURRENT refreshes the existing one with request code
        // 0.
        val intent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Marked ongoing so it stays attached while the VPN runs.
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("EvnoTia")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(intent)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification(status: String) {
        val notification = buildNotification(status)
        val manager = getSystemService(NotificationManager::class.java)
        // Reuses the foreground id, so the new status replaces the notification posted by
        // startForeground.
        manager.notify(NOTIFICATION_ID, notification)
    }

    override fun onDestroy() {
        // Same teardown as the DISCONNECT action, then the monitor scope is cancelled; the route
        // collector has its own scope and is stopped inside disconnect.
        disconnect()
        serviceScope.cancel()
        super.onDestroy()
    }
}
