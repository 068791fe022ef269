/*
 * Drives the home screen. It loads the user's name, subscription status and game list into one
 * HomeUiState flow, lets the user pick games, and starts or stops the VPN service through CONNECT
 * and DISCONNECT intents. connect measures a baseline ping while it looks for a relay, picks a
 * relay, loads carrier credentials and starts the service in multipath mode.
 * attemptReconnectToNextRelay later walks relaysByPing to move to another relay. Every state
 * change replaces _uiState.value with an updated copy, and addLog puts timestamped lines at the
 * front of its log list. SessionCollector records the session, and submitSessionLogAsync closes it
 * and posts it to the API.
 */
package com.evnotia.android.ui.screen.main

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnotia.android.data.local.SessionManager
import com.evnotia.android.data.remote.api.EvnoTiaApi
import com.evnotia.android.data.remote.model.ActiveGame
import com.evnotia.android.data.remote.model.Relay
import com.evnotia.android.data.remote.model.RelayResumed
import com.evnotia.android.data.remote.model.SisGame
import com.evnotia.android.domain.repository.AuthRepository
import com.evnotia.android.domain.repository.GameRepository
import com.evnotia.android.domain.repository.RelayPriority
import com.evnotia.android.domain.repository.RelayRepository
import com.evnotia.android.service.SessionCollector
import com.evnotia.android.service.EvnoTiaVpnService
import com.evnotia.android.service.UpdateService
import com.evnotia.android.service.UpdateState
import com.evnotia.android.service.VpnState
import com.evnotia.android.service.multipath.MultiCarrierManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Hilt supplies the constructor arguments. relayRepository is internal and updateService is
 * public, so code outside this class can reach them as well as the view model's own methods.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    internal val relayRepository: RelayRepository,
    private val gameRepository: GameRepository,
    private val sessionManager: SessionManager,
    private val api: EvnoTiaApi,
    val updateService: UpdateService
) : ViewModel() {

    /**
     * Analytics for the current tunnel session: start and updateRelay are called from the two
     * start paths, log from reconnects, updateStats from the rxBytes observer, and stop and
     * buildPayload from submitSessionLogAsync.
     */
    internal val sessionCollector = SessionCollector()
    /**
     * Empty until a connect finds a best relay, so a reconnect before that finds no alternative
     * and reports connection_lost.
     */
    private var relaysByPing: List<RelayResumed> = emptyList()

    /**
     * Internal rather than private so that code elsewhere in the module can write to the state;
     * every writer replaces the whole value with a copy.
     */
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    companion object {
        private const val TAG = "HomeViewModel"
        // A getter rather than a stored value, so the system property is read again on each probe
        // and falls back to the fixed default when it is unset.
        private val BASELINE_PING_TARGET: String get() = System.getProperty("evnotia.baselineHost", "203.0.113.10")
        private const val BASELINE_PING_TIMEOUT_MS = 2000
        // Upper bound in milliseconds on how long a reconnect waits for the service to report
        // CONNECTED before it gives up.
        private const val RECONNECT_TIMEOUT_MS = 5000L
    }

    /**
     * WhileSubscribed collects the service flow only while something subscribes; until then .value
     * holds the initial DISCONNECTED, which startStatsMonitor and the reconnect wait loop both
     * read.
     */
    val vpnState = EvnoTiaVpnService.vpnState
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), VpnState.DISCONNECTED)

    val rxBytes = EvnoTiaVpnService.rxBytes
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), 0L)

    val txBytes = EvnoTiaVpnService.txBytes
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), 0L)

    /**
     * Starts as null, meaning no latency reading yet, unlike the byte counters, which start at 0.
     */
    val latencyMs = EvnoTiaVpnService.latencyMs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    val updateState: StateFlow<UpdateState> = updateService.updateState

    /**
     * Holds the pending debounced sync from toggleGame, so that each new toggle can cancel the
     * previous one.
     */
    private var syncJob: Job? = null
    /**
     * Application context saved by connect and disconnect. It lets a reconnect started from a flow
     * collector send intents without a context argument, and holding the application context
     * avoids keeping an Activity alive.
     */
    private var lastUsedContext: Context? = null
    /**
     * Set before a reconnect coroutine starts and cleared in its finally block. While set, it
     * blocks a second reconnect, and it tells both start paths to continue the analytics session
     * rather than start a new one.
     */
    private var reconnectInProgress = false
    private var observersStarted = false

    /**
     * All four run once per view model instance, and each launches its own coroutines in
     * viewModelScope, so they stop when the view model is cleared.
     */
    init {
        loadInitialData()
        checkForUpdates()
        startStatsMonitor()
        startServiceObservers()
    }

    private fun startServiceObservers() {
        // Guard so the five collectors are registered at most once, even if this method is called
        // again.
        if (observersStarted) return
        observersStarted = true

        viewModelScope.launch {
            // Each service event flow is collected by a collector object built with this view
            // model; these run for the life of viewModelScope.
            EvnoTiaVpnService.carrierDead.collect(StartServiceObserversReconnectCollector(this@HomeViewModel))
        }

        viewModelScope.launch {
            EvnoTiaVpnService.userInternetGone.collect(StartServiceObserversOfflineCollector(this@HomeViewModel))
        }

        viewModelScope.launch {
            EvnoTiaVpnService.connectionLost.collect(ConnectionLostCollector(this@HomeViewModel))
        }

        viewModelScope.launch {
            EvnoTiaVpnService.latencyMs.collect(LatencyCollector(this@HomeViewModel))
        }

        viewModelScope.launch {
            // Only positive receive counts are passed on, paired with the current txBytes value,
            // so the session stats are not reset to zero before traffic flows.
            EvnoTiaVpnService.rxBytes.collect { rx ->
                if (rx > 0) sessionCollector.updateStats(rx, txBytes.value)
            }
        }
    }

    private fun startStatsMonitor() {
        viewModelScope.launch {
            // Polls every 10 s and asks the service for stats only while connected. The delay is
            // cancellable, so the loop ends with viewModelScope, and a failure in one poll does
            // not stop the loop.
            while (true) {
                delay(10000)
                if (vpnState.value == VpnState.CONNECTED) {
                    try {
                        EvnoTiaVpnService.updateStatsExternal()
                    } catch (e: Exception) {
                        // Ignore stats errors
                    }
                }
            }
        }
    }

    private fun checkForUpdates() {
        viewModelScope.launch {
            updateService.checkForUpdate()
        }
    }

    fun downloadUpdate(context: Context) {
        updateService.downloadUpdate(context)
    }

    fun dismissUpdate() {
        updateService.dismiss()
    }

    private fun loadInitialData() {
        viewModelScope.launch {
            try {
                // first() takes the current stored value once, without keeping a subscription; a
                // missing name falls back to the fixed default.
                val name = sessionManager.userFirstNameFlow.first() ?: "Usuário"
                val isAdmin = sessionManager.isAdminFlow.first()

                _uiState.value = _uiState.value.copy(
                    userName = name,
                    isAdmin = isAdmin
                )

                addLog("Sistema EvnoTia inicializado")
                addLog("Bem-vindo, $name!")

                addLog("Verificando assinatura...")
                val hasSubscription = authRepository.verifySubscription()
                // isCheckingSubscription is cleared only after verifySubscription returns. If it
                // throws, the outer catch skips the rest of the loading.
                _uiState.value = _uiState.value.copy(hasSubscription = hasSubscription, isCheckingSubscription = false)

                if (hasSubscription) {
                    addLog("Assinatura ativa")
                } else {
                    addLog("Sem assinatura ativa")
                }

                addLog("Carregando jogos...")
                // A failed game fetch becomes an empty list, so loading still reaches the ready
                // state with no games.
                val games = try {
                    gameRepository.getGames(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Erro ao carregar jogos", e)
                    addLog("Erro ao carregar jogos: ${e.message}")
                    emptyList()
                }
                addLog("${games.size} jogo(s) recebido(s)")

                // Mark games that were previously active
                val activeGames = try {
                    // Reads the locally saved selection written by toggleGame; a null or empty
                    // string means nothing was selected before.
                    val activeGamesJson = sessionManager.activeGamesFlow.first()
                    if (!activeGamesJson.isNullOrEmpty()) {
                        // The anonymous TypeToken keeps the generic List<ActiveGame> type so Gson
                        // builds ActiveGame objects; a parse error falls to the catch and means no
                        // saved selection.
                        Gson().fromJson<List<ActiveGame>>(activeGamesJson, object : TypeToken<List<ActiveGame>>() {}.type)
                    } else emptyList()
                } catch (e: Exception) {
                    Log.e(TAG, "Erro ao carregar favoritos", e)
                    emptyList<ActiveGame>()
                }

                // Matches by uuid only, so saved entries for games the server no longer returns
                // are ignored.
                val gamesWithStatus = games.map { game ->
                    game.copy(isOptimized = activeGames.any { it.uuid == game.uuid })
                }

                _uiState.value = _uiState.value.copy(games = gamesWithStatus)
                addLog("${games.size} jogo(s) carregado(s)")
                addLog("Pronto para conectar")
            } catch (e: Exception) {
                Log.e(TAG, "Erro na inicialização", e)
                addLog("Erro na inicialização: ${e.message}")
            }
        }
    }

    fun updateSearch(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    fun getFilteredGames(): List<SisGame> {
        // The query is trimmed and lowercased and matched as a substring of the lowercased name: "
        // KART " becomes "kart" and matches "Super Kart Race".
        val query = _uiState.value.searchQuery.trim().lowercase()
        val filtered = if (query.isEmpty()) {
            _uiState.value.games
        } else {
            _uiState.value.games.filter { it.name.lowercase().contains(query) }
        }
        // Results are always ordered by uuid in descending order, whether or not a query is set.
        return filtered.sortedByDescending { it.uuid }
    }

    fun toggleGame(game: SisGame) {
        // Flips only the entry whose uuid matches and keeps every other game unchanged.
        val updatedGames = _uiState.value.games.map {
            if (it.uuid == game.uuid) it.copy(isOptimized = !it.isOptimized) else it
        }
        _uiState.value = _uiState.value.copy(games = updatedGames)

        // first throws if no game in the state has this uuid.
        val updatedGame = updatedGames.first { it.uuid == game.uuid }
        if (updatedGame.isOptimized) {
            addLog("${game.name} adicionado")
        } else {
            addLog("${game.name} removido")
        }

        // Debounced sync to server (cancel previous job, wait 2s after last change)
        syncJob?.cancel()
        // Only the server call is debounced: the local save runs before the delay. With toggles at
        // 0 s, 1 s and 1.5 s, each new job cancels the one before it, and only the last job
        // reaches updateActiveGames, at about 3.5 s.
        syncJob = viewModelScope.launch {
            val optimizedGames = _uiState.value.games
                .filter { it.isOptimized }
                .map { ActiveGame(it.uuid, it.name) }

            // Salva local imediatamente
            sessionManager.saveActiveGames(Gson().toJson(optimizedGames))

            // Envia ao servidor com debounce de 2s
            delay(2000)
            gameRepository.updateActiveGames(optimizedGames)
        }
    }

    fun connect(context: Context) {
        // Stored before any check, so later reconnects can send intents even if this attempt
        // returns early.
        lastUsedContext = context.applicationContext
        viewModelScope.launch {
            // The two checks set only errorMessage and return before isConnecting is set, so
            // nothing needs to be reset on these paths.
            if (!_uiState.value.hasSubscription) {
                _uiState.value = _uiState.value.copy(errorMessage = "Assinatura necessária para conectar")
                return@launch
            }

            val selectedGames = _uiState.value.games.filter { it.isOptimized }
            if (selectedGames.isEmpty()) {
                addLog("Selecione pelo menos um jogo")
                _uiState.value = _uiState.value.copy(errorMessage = "Selecione pelo menos um jogo para conectar")
                return@launch
            }

            // isSearchingRelay is set true only while relays are searched and is reset to false
            // before credentials are fetched; every early return below must clear isConnecting or the UI
            // stays stuck.
            _uiState.value = _uiState.value.copy(isConnecting = true, isSearchingRelay = true)
            addLog("Buscando melhor servidor...")

            // Mede o ping baseline em paralelo com a busca do melhor relay.
            val baselineJob = viewModelScope.launch {
                measureAndLogBaseline()
            }

            val relays = relayRepository.getRelays()
            if (relays.isEmpty()) {
                addLog("Nenhum servidor disponível")
                _uiState.value = _uiState.value.copy(isConnecting = false, isSearchingRelay = false)
                return@launch
            }

            // Ranked with the STABILITY priority; each progress message from the repository goes
            // into the on-screen log.
            val bestRelay = relayRepository.findBestRelay(relays, RelayPriority.STABILITY) { msg ->
                addLog(msg)
            }
            if (bestRelay == null) {
                addLog("Nenhum servidor respondeu")
                _uiState.value = _uiState.value.copy(isConnecting = false, isSearchingRelay = false)
                return@launch
            }

            // Holds every fetched relay sorted by ascending ping; attemptReconnectToNextRelay walks
            // this list in order and skips entries whose ping is Int.MAX_VALUE.
            relaysByPing = relays.sortedBy { it.pingMs }

            // Espera a medição do baseline por até 6s.
            withTimeoutOrNull(6000) {
                // Waits at most 6 s for the baseline. On timeout, connect continues and the
                // baseline job keeps running alone.
                baselineJob.join()
            }

            _uiState.value = _uiState.value.copy(isSearchingRelay = false, selectedRelay = bestRelay)

            // Every later early return clears isConnecting; isSearchingRelay was already cleared
            // just above.
            val relayId = bestRelay.id ?: run {
                _uiState.value = _uiState.value.copy(isConnecting = false)
                return@launch
            }
            // The full relay record is required to continue, even though the start below uses
            // carrier data instead.
            val fullRelay = relayRepository.getRelayById(relayId)
            if (fullRelay == null) {
                addLog("Erro ao obter dados do servidor")
                _uiState.value = _uiState.value.copy(isConnecting = false)
                return@launch
            }

            val userUuid = sessionManager.userUuidFlow.first() ?: run {
                _uiState.value = _uiState.value.copy(isConnecting = false)
                return@launch
            }

            addLog("Obtendo credenciais...")

            // Busca as credenciais de todos os carriers para montar o grupo do proxy.
            val allCarriers = fetchAllCarriers(relays, userUuid)
            addLog("Carriers carregados: ${allCarriers.size}")

            if (allCarriers.isEmpty()) {
                addLog("Erro: nenhum carrier com credencial válida")
                _uiState.value = _uiState.value.copy(
                    isConnecting = false,
                    errorMessage = "Sem credenciais disponíveis"
                )
                return@launch
            }

            // Usa um carrier SP-cabível como WG peer quando houver.
            val wgCarrier = pickBestSpCarrier(allCarriers, bestRelay)
                ?: allCarriers.firstOrNull { it.name == bestRelay.name }
                ?: allCarriers.first()

            // True only when some carrier is SP-capable and at least two carriers are loaded. Here
            // it only decides which log line is written.
            val useMultipath = pickBestSpCarrier(allCarriers, bestRelay) != null && allCarriers.size >= 2

            if (useMultipath) {
                addLog("[Multipath] WG peer=${wgCarrier.name}, ${allCarriers.size - 1} alt route(s)")
            } else {
                addLog("[Proxy-único] WG peer=${wgCarrier.name} (sem SP cabível ou só 1 carrier)")
            }

            // With bestRelay "A" and peer "B", the label is "A→B". When the names match or
            // bestRelay has no name, only the peer name is used.
            val displayRelay = if (bestRelay.name != null && bestRelay.name != wgCarrier.name) {
                "${bestRelay.name}→${wgCarrier.name}"
            } else {
                wgCarrier.name
            }

            // The whole carrier list goes to the service as one JSON extra, together with the
            // chosen peer's name.
            val carriersJson = Gson().toJson(allCarriers)
            startVpnViaProxy(context, wgCarrier, displayRelay, carriersJson)
        }
    }

    /** Loads the carriers through the fuller loader in FetchAllCarriers.kt. */
    private suspend fun fetchAllCarriers(
        relays: List<RelayResumed>,
        userUuid: String
    ): List<MultiCarrierManager.CarrierLoadItem> = coroutineScope {
        // Delegates to the three-argument fetchAllCarriers with this view model. coroutineScope
        // returns only after that call and any coroutine launched in its scope have finished.
        fetchAllCarriers(this@HomeViewModel, relays, userUuid)
    }

    /** Prefere bestRelay (WG peer atual) se ele for SP-cabível; senão o primeiro
     *  SP-cabível da lista. */
    private fun pickBestSpCarrier(
        carriers: List<MultiCarrierManager.CarrierLoadItem>,
        bestRelay: RelayResumed
    ): MultiCarrierManager.CarrierLoadItem? {
        // Nomes de carrier tratados como SP-cabíveis pra multipath.
        fun isSp(name: String): Boolean {
            val n = name.lowercase()
            // Case-insensitive substring test against two fixed markers.
            return n.contains("akm-relay") || n.contains("orcsp")
        }

        // A carrier counts as a match only if it has bestRelay's name and is also SP-capable;
        // otherwise the first SP-capable carrier in list order wins, or null if none is.
        val matchingSp = carriers.firstOrNull { it.name == bestRelay.name && isSp(it.name) }
        if (matchingSp != null) return matchingSp
        return carriers.firstOrNull { isSp(it.name) }
    }

    private fun startVpn(context: Context, privateKey: String, relay: Relay, userLocalIp: String, relayResumed: RelayResumed) {
        // With no public key the method returns before any log, session or intent work.
        val publicKey = relay.publicKey ?: return
        val dns = relay.dns ?: "1.1.1.1"

        // Usa IP escolhido pela análise de IPv6 ou fallback para IPv4
        val endpointIp = relayResumed.chosenIp ?: run {
            // Fallback quando chosenIp não estiver disponível
            if (relayResumed.useIpv6) {
                relay.publicIpv6 ?: relay.publicIp
            } else {
                relay.publicIp
            }
        } ?: relay.publicIp ?: return

        val endpoint = if (endpointIp.contains(":")) {
            "[$endpointIp]:${relay.port}"
        } else {
            "$endpointIp:${relay.port}"
        }

        // Log da decisão de IP
        if (relayResumed.useIpv6) {
            addLog("Usando IPv6 (${relayResumed.pingMsIpv6}ms) vs IPv4 (${relayResumed.pingMsIpv4}ms) - margem 3ms")
        } else {
            addLog("Usando IPv4 (${relayResumed.pingMsIpv4}ms)")
        }

        val allowedIps = buildAllowedIps()
        addLog("Conectando a ${relay.name}...")
        addLog("Endpoint: $endpoint")

        // Limita o tunel aos processos dos jogos selecionados.
        val appPackages = buildAppPackages()

        // Extrai IP do gateway (sem CIDR) do privateIp do servidor, ex: "10.8.0.1/24" -> "10.8.0.1"
        val gatewayIp = relay.privateIp
            ?.substringBefore('/')
            ?.takeIf { it.isNotBlank() }

        // Inicia sessao de analytics, ou so troca o relay durante um reconnect
        val relayName = relay.name ?: "?"
        // During a reconnect the running analytics session only switches relay, so the session
        // continues across the move instead of starting a new one.
        if (reconnectInProgress) {
            sessionCollector.updateRelay(relayName, gatewayIp)
        } else {
            sessionCollector.start(relayName, gatewayIp)
        }

        val intent = Intent(context, EvnoTiaVpnService::class.java).apply {
            action = "CONNECT"
            putExtra("privateKey", privateKey)
            putExtra("publicKey", publicKey)
            putExtra("endpoint", endpoint)
            putExtra("address", userLocalIp)
            putExtra("dns", dns)
            putExtra("gateway", gatewayIp)  // IP do gateway do server
            putStringArrayListExtra("allowedIps", ArrayList(allowedIps))
            // When no selected game has a process name, the extra is left out and the log below
            // reports that all traffic goes through the tunnel.
            if (appPackages.isNotEmpty()) {
                putStringArrayListExtra("appPackages", ArrayList(appPackages))
            }
        }
        // Started as a foreground service. isConnecting is cleared as soon as the intent is sent,
        // not when the tunnel reports CONNECTED.
        context.startForegroundService(intent)
        _uiState.value = _uiState.value.copy(isConnecting = false)

        if (appPackages.isNotEmpty()) {
            addLog("Split tunnel ativo: ${appPackages.size} app(s)")
            appPackages.forEach { addLog("  -> $it") }
        } else {
            addLog("Split tunnel OFF - todo tráfego pelo túnel")
            addLog("(selecione um jogo para rotear só o app)")
        }
        addLog("Tunnel iniciado")
    }

    /**
     * Inicia o túnel WireGuard em modo multipath.
     * IP/PublicKey/ClientPrivKey vêm do SP; o endpoint é o IP do SP.
     */
    private fun startVpnViaProxy(
        context: Context,
        sp: MultiCarrierManager.CarrierLoadItem,
        displayRelay: String,
        carriersJson: String
    ) {
        // The carrier's chosenIp wins; otherwise its IPv4 address is used. The same bracket rule
        // as startVpn applies.
        val targetIp = sp.chosenIp ?: sp.publicIpv4
        val endpoint = if (targetIp.contains(":")) {
            "[$targetIp]:${sp.port}"
        } else {
            "$targetIp:${sp.port}"
        }

        val userLocalIp = sp.userLocalIp
        // Sem gateway quando o SP não informa private IP.
        val gatewayIp = sp.privateIp.takeIf { it.isNotBlank() }
        val allowedIps = buildAllowedIps()
        val appPackages = buildAppPackages()

        // Same session rule as startVpn: continue during a reconnect, otherwise start a new
        // session labelled with displayRelay.
        if (reconnectInProgress) {
            sessionCollector.updateRelay(displayRelay, gatewayIp)
        } else {
            sessionCollector.start(displayRelay, gatewayIp)
        }

        addLog("Conectando a $displayRelay (multipath)...")
        addLog("Endpoint SP: $endpoint")

        val intent = Intent(context, EvnoTiaVpnService::class.java).apply {
            action = "CONNECT"
            putExtra("privateKey", sp.clientPrivKey)
            putExtra("publicKey", sp.publicKey)
            putExtra("endpoint", endpoint)
            putExtra("address", userLocalIp)
            // DNS is fixed on this path, whereas startVpn uses the relay's own DNS when it has
            // one.
            putExtra("dns", "1.1.1.1")
            putExtra("gateway", gatewayIp)
            putStringArrayListExtra("allowedIps", ArrayList(allowedIps))
            if (appPackages.isNotEmpty()) {
                putStringArrayListExtra("appPackages", ArrayList(appPackages))
            }
            // Multipath fields
            putExtra("carriersJson", carriersJson)
            putExtra("spName", sp.name)
        }
        context.startForegroundService(intent)
        _uiState.value = _uiState.value.copy(isConnecting = false)

        addLog("Multipath ativado — tráfego sai pelo proxy local :51830")
    }

    /** Rota todo o tráfego IPv4 pelo túnel; a seleção por app fica em [buildAppPackages]. */
    private fun buildAllowedIps(): List<String> = listOf("0.0.0.0/0")

    /**
     * A game is included only if it is selected and has a non-blank process name.
     */
    private fun buildAppPackages(): List<String> =
        _uiState.value.games.filter { it.isOptimized && it.processName.isNotBlank() }.map { it.processName }

    fun disconnect(context: Context) {
        addLog("Desconectando...")
        // Refreshing the saved context here lets a later reconnect use it even if connect was
        // never called in this instance.
        lastUsedContext = context.applicationContext

        val intent = Intent(context, EvnoTiaVpnService::class.java).apply {
            action = "DISCONNECT"
        }
        context.startService(intent)

        // Encerra a sessão e envia o session log.
        submitSessionLogAsync("user")
    }

    fun logout() {
        viewModelScope.launch {
            // Runs in order inside one coroutine: the game cache is cleared before the auth logout
            // starts.
            gameRepository.clearCache()
            authRepository.logout()
        }
    }

    internal fun addLog(message: String) {
        Log.d(TAG, message)
        val currentLogs = _uiState.value.logs.toMutableList()
        // A new formatter for each call, using the default locale and a 24-hour clock, gives
        // entries such as "[14:05:09] Tunnel iniciado".
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // Newest entries go first; once a 101st line is added, the oldest (last) line is dropped,
        // so at most 100 are kept.
        currentLogs.add(0, "[$timestamp] $message")

        if (currentLogs.size > 100) {
            currentLogs.removeAt(currentLogs.lastIndex)
        }
        _uiState.value = _uiState.value.copy(logs = currentLogs)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * Mede o ping baseline até o host de referência. Usa 3 amostras
     * e retorna a mediana.
     *
     * @return mediana em ms, ou null se todas falharam.
     */
    internal suspend fun measureBaselinePing(): Int? {
        var result: Int? = null
        try {
            val samples = mutableListOf<Int>()
            repeat(3) {
                try {
                    // Each timing includes the name lookup, the thread switch and the reachability
                    // probe, not only the network round trip.
                    val startMs = System.currentTimeMillis()
                    // The probe blocks, so it runs on IO, off the main thread that connect uses.
                    val reachable = withContext(Dispatchers.IO) {
                        InetAddress.getByName(BASELINE_PING_TARGET).isReachable(BASELINE_PING_TIMEOUT_MS)
                    }
                    // Unreachable or failed probes add no sample, so the result can rest on one or
                    // two samples.
                    if (reachable) {
                        val rtt = (System.currentTimeMillis() - startMs).toInt()
                        samples += rtt
                    }
                } catch (e: Exception) {
                    // ignora, segue
                }
            }
            if (samples.isNotEmpty()) {
                // Takes the element at index size/2 of the sorted samples: [40, 55, 90] gives 55,
                // [40, 90] gives 90 and [40] gives 40.
                result = samples.sorted()[samples.size / 2]
            }
        } catch (e: Exception) {
            Log.w(TAG, "Falha medindo baseline: ${e.message}")
        }
        return result
    }

    /**
     * Tenta reconectar em outro relay que NÃO seja o atual.
     *
     * Estratégia:
     *  1. Pega o relay atual como failed
     *  2. Procura próximo na lista ordenada (relaysByPing)
     *  3. Se encontrar: DISCONNECT atual, conecta no próximo via startVpn
     *  4. Se não encontrar: submete session log como connection_lost e desiste
     */
    internal fun attemptReconnectToNextRelay() {
        // The flag is checked and set on the calling thread before launch, so a second event that
        // arrives while a reconnect runs is ignored.
        if (reconnectInProgress) {
            addLog("[Reconnect] ignorado — já em andamento")
            return
        }
        val context = lastUsedContext ?: run {
            addLog("[Reconnect] sem contexto — abortando")
            return
        }
        reconnectInProgress = true

        viewModelScope.launch {
            try {
                val failedId = _uiState.value.selectedRelay?.id
                // Lowest-ping relay other than the current one. Entries with ping Int.MAX_VALUE
                // are skipped; with pings [30 current, 45, MAX], 45 is chosen.
                val nextRelay = relaysByPing.firstOrNull {
                    it.id != failedId && it.pingMs < Int.MAX_VALUE
                }

                if (nextRelay == null) {
                    addLog("[Reconnect] sem relay alternativo")
                    submitSessionLogAsync("connection_lost")
                    return@launch
                }

                addLog("[Reconnect] tentando ${nextRelay.name} (ping=${nextRelay.pingMs}ms)")
                sessionCollector.log("Reconnect tentando ${nextRelay.name}")

                // Desconecta a VPN corrente sem submeter session log
                val disconnectIntent = Intent(context, EvnoTiaVpnService::class.java).apply {
                    action = "DISCONNECT"
                }
                // Stops the current tunnel without a session log, so the analytics session stays
                // open for the relay switch.
                context.startService(disconnectIntent)

                // Pequena pausa pra serviço processar o disconnect antes do reconnect
                withTimeoutOrNull(2000) {
                    while (vpnState.value != VpnState.DISCONNECTED) {
                        delay(100)
                    }
                }

                // These two early returns end the attempt without submitting a session log;
                // finally still clears the flag.
                val userUuid = sessionManager.userUuidFlow.first() ?: return@launch
                val nextId = nextRelay.id ?: return@launch
                val nextRelayFull = relayRepository.getRelayById(nextId) ?: run {
                    addLog("[Reconnect] falha obtendo dados do relay")
                    submitSessionLogAsync("connection_lost")
                    return@launch
                }

                val userData = relayRepository.getUserCredential(nextId, userUuid)
                // isNullOrEmpty covers a null userData, a null key and an empty key.
                if (userData?.privateKey.isNullOrEmpty()) {
                    addLog("[Reconnect] falha obtendo credencial")
                    submitSessionLogAsync("connection_lost")
                    return@launch
                }

                _uiState.value = _uiState.value.copy(selectedRelay = nextRelay)
                // Reconnects use the single-relay startVpn path. If the check above passed,
                // userData and its privateKey are non-null, so the !! assertions hold. The address
                // falls back to a fixed default when none is given.
                startVpn(context, userData!!.privateKey!!, nextRelayFull, userData.userLocalIp ?: "10.0.0.2/32", nextRelay)

                // Aguarda a conexão (timeout 5s)
                val ok = withTimeoutOrNull(RECONNECT_TIMEOUT_MS) {
                    EvnoTiaVpnService.vpnState.first { it == VpnState.CONNECTED }
                    true
                }

                if (ok == true) {
                    addLog("[Reconnect] ✓ conectado em ${nextRelay.name}")
                    sessionCollector.log("Reconnect OK: ${nextRelay.name}")
                } else {
                    addLog("[Reconnect] ✗ timeout 5s — desistindo")
                    sessionCollector.log("Reconnect timeout em ${nextRelay.name}")
                    // On timeout the session is closed as connection_lost and the half-started
                    // tunnel is stopped.
                    submitSessionLogAsync("connection_lost")
                    val disconnectIntent2 = Intent(context, EvnoTiaVpnService::class.java).apply {
                        action = "DISCONNECT"
                    }
                    context.startService(disconnectIntent2)
                }
            } finally {
                // Runs on every exit, including early returns, exceptions and cancellation, so
                // later reconnects are not blocked.
                reconnectInProgress = false
            }
        }
    }

    /**
     * Encerra a sessão no SessionCollector e envia o session log à API.
     *
     * @param disconnectReason "user" / "connection_lost"
     */
    internal fun submitSessionLogAsync(disconnectReason: String) {
        viewModelScope.launch {
            try {
                // Stops the session with the byte counts held at this moment in the rxBytes and
                // txBytes state flows, then builds the payload from it.
                sessionCollector.stop(
                    reason = disconnectReason,
                    bytesRx = rxBytes.value,
                    bytesTx = txBytes.value
                )
                val payload = sessionCollector.buildPayload(appVersion = "2.6 Cupuaçu")
                val resp = api.submitSessionLog(payload)
                // A non-success response is only logged with its HTTP status code; no retry is
                // made.
                if (resp.isSuccessful) {
                    addLog("Session log enviado")
                } else {
                    addLog("Session log falhou: HTTP ${resp.code()}")
                }
            } catch (e: Exception) {
                // Network or other failures are only logged, so a failed upload never reaches the
                // caller.
                addLog("Erro enviando session log: ${e.message}")
                Log.e(TAG, "submitSessionLog falhou", e)
            }
        }
    }
}
