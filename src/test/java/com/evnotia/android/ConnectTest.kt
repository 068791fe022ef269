package com.evnotia.android

import android.content.Intent
import com.evnotia.android.service.EvnoTiaVpnService
import com.evnotia.android.service.VpnState
import com.evnotia.android.service.multipath.MultiCarrierManager.CarrierLoadItem
import com.evnotia.stubs.AndroidHost
import com.evnotia.stubs.ShadowGoBackend
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.wireguard.android.backend.Tunnel
import java.io.File
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

class ConnectTest : AppTest() {

    /**
     * The account must be marked paying before login, because an unpaid Home shows the
     * inactive-subscription card and refuses to connect. Waiting for "Free Fire" means callers
     * start from a Home whose game list has loaded.
     */
    private fun homeOf(email: String, password: String): AppScreen {
        api.markPaying(email)
        return loginAs(email, password).apply { waitForText("Free Fire") }
    }

    /**
     * Returns the same screen so the calls chain, as in connect(homeOf(...)). The 30-second
     * timeout covers the whole connect sequence up to the DESCONECTAR label.
     */
    private fun connect(screen: AppScreen) = screen.apply {
        click("CONECTAR")
        waitForText("DESCONECTAR", timeoutMs = 30_000)
    }

    /** Sockets bound to the local proxy port (51830), from the kernel's tables. */
    private fun socketsOnProxyPort() =
        listOf("/proc/net/udp", "/proc/net/udp6").sumOf { f -> File(f).readLines().count { it.contains(":CA76 ") } }

    @Test
    fun connectBringsTheTunnelUpThroughTheLocalMultipathProxy() {
        // joao already has g-1 saved as an active game, so unlike maria he needs no game tap
        // before connecting.
        val screen = homeOf("joao@evnotia.test", "senha123")
        connect(screen)
        assertTrue(screen.shows("Conectado"))
        assertTrue(screen.texts().any { it.startsWith("Servidor: ") })
        assertTrue(screen.shows("Upload") && screen.shows("Download") && screen.shows("Ping"))
        assertEquals(VpnState.CONNECTED, EvnoTiaVpnService.vpnState.value)
        // The kernel tables list local ports in uppercase hex after the colon. A count of exactly
        // one means the proxy socket is bound once and not once per carrier or attempt.
        assertEquals(1, socketsOnProxyPort())

        assertEquals(Tunnel.State.UP, ShadowGoBackend.state)
        val config = ShadowGoBackend.config!!
        val peer = config.peers.single()
        // Expected keys and addresses are read from stubs/api-data.json rather than hard-coded, so
        // the test follows that file.
        val data = JsonParser.parseString(File("stubs/api-data.json").readText()).asJsonObject
        // The relay expected to be chosen is orcsp-sp1. The credential is the entry that matches
        // both its relay id and the user u-joao.
        val sp = data.getAsJsonArray("relays").first { it.asJsonObject.get("name").asString == "orcsp-sp1" }.asJsonObject
        val credential = data.getAsJsonArray("credentials").map { it.asJsonObject }
            .first { it.get("relayId").asString == sp.get("id").asString && it.get("userUuid").asString == "u-joao" }
        assertEquals(sp.get("publicKey").asString, peer.publicKey.toBase64())
        assertEquals(credential.get("privateKey").asString, config.`interface`.keyPair.privateKey.toBase64())
        assertEquals(credential.get("userLocalIp").asString, config.`interface`.addresses.single().toString())
        assertEquals("127.0.0.1:51830", peer.endpoint.get().toString())
        assertEquals("0.0.0.0/0", peer.allowedIps.single().toString())
        // Only the app itself and the game's package are routed through the tunnel.
        assertEquals(setOf("com.evnotia.android", "com.dts.freefireth"), config.`interface`.includedApplications)
        screen.waitFor("the carriers' heartbeats") { relays.answered >= 3 }
    }

    @Test
    fun statsFollowTheBackendAndDisconnectSendsTheSessionLog() {
        val screen = connect(homeOf("joao@evnotia.test", "senha123"))
        // The fake counters feed the stats display. 1536 bytes shows as 1.5 KB (1536 / 1024), and
        // 3 × 1024 × 1024 bytes shows as 3.0 MB.
        ShadowGoBackend.rxBytes = 1536
        ShadowGoBackend.txBytes = 3L * 1024 * 1024
        // Idling for 10 seconds lets the stats polling pick up the new counter values.
        screen.idle(10_000)
        screen.waitForText("1.5 KB")
        assertTrue(screen.shows("3.0 MB"))
        assertTrue(screen.shows("—"))

        screen.click("DESCONECTAR")
        screen.waitFor("the connect button") { !screen.shows("DESCONECTAR") }
        assertEquals(VpnState.DISCONNECTED, EvnoTiaVpnService.vpnState.value)
        assertEquals(Tunnel.State.DOWN, ShadowGoBackend.state)
        // Binding throws if any socket still holds the port, so this line fails unless disconnect
        // released the proxy socket.
        DatagramSocket(InetSocketAddress("127.0.0.1", 51830)).close() // the proxy port is free again
        // The session log reaches the API asynchronously after the tunnel goes down, so it is
        // polled for.
        screen.waitFor("the session log") { api.sessionLogs.isNotEmpty() }
        val log = api.sessionLogs.single()
        assertEquals("orcsp-sp1", log.get("relayName").asString)
        // "user" marks a disconnect made by tapping the button. The dead-carrier test expects
        // "connection_lost" instead.
        assertEquals("user", log.get("disconnectReason").asString)
        // The log reports the same byte counters that the backend exposed while connected.
        assertEquals(1536, log.get("bytesReceived").asLong)
        assertEquals(3L * 1024 * 1024, log.get("bytesTransmitted").asLong)
        assertEquals("2.6 Cupuaçu", log.get("appVersion").asString)
        assertTrue(log.get("pingSemEvnotia").asInt >= 0)
        assertTrue(log.get("durationSeconds").asLong >= 0)
    }

    @Test
    fun withoutASelectedGameConnectAsksForOne() {
        // maria has no saved active game, so connect is refused before any service intent is sent.
        val screen = homeOf("maria@evnotia.test", "admin123")
        screen.click("CONECTAR")
        screen.waitForText("Selecione pelo menos um jogo para conectar")
        assertTrue(screen.isEnabled("CONECTAR"))
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService == null)
    }

    /**
     * change edits the API data JSON before login. maria taps Free Fire first so that the game
     * check passes and the failure comes from the relay or credential step.
     */
    private fun connectFailsWith(message: String, change: (JsonObject) -> Unit) {
        useApiData(change)
        val screen = homeOf("maria@evnotia.test", "admin123")
        screen.click("Free Fire")
        screen.click("CONECTAR")
        screen.waitForText(message)
        screen.waitFor("the button") { screen.isEnabled("CONECTAR") }
        assertEquals(VpnState.DISCONNECTED, EvnoTiaVpnService.vpnState.value)
    }

    @Test
    @Config(qualifiers = "h800dp") // the log shows the lines around the message
    fun withNoRelayListedConnectStops() = connectFailsWith("Nenhum servidor disponível") {
        // An empty relays array leaves nothing to choose from.
        it.add("relays", JsonArray())
    }

    /**
     * Blanking every relay's publicIp keeps the list non-empty but gives nothing to ping.
     * RelayRepositoryTest shows that such relays get no usable ping and that no relay is picked.
     */
    @Test
    @Config(qualifiers = "h800dp") // the log shows the lines around the message
    fun withNoRelayAnsweringConnectStops() = connectFailsWith("Nenhum servidor respondeu") { data ->
        data.getAsJsonArray("relays").forEach { it.asJsonObject.addProperty("publicIp", "") }
    }

    /**
     * With no credentials, no relay can load as an SP carrier. With both multipath ports nulled,
     * none can load as a proxy carrier either. The loading rules are shown in
     * MultiCarrierManagerTest.
     */
    @Test
    fun withNoUsableCarrierConnectStops() = connectFailsWith("Sem credenciais disponíveis") { data ->
        data.add("credentials", JsonArray())
        data.getAsJsonArray("relays").forEach {
            it.asJsonObject.add("portAkm", JsonNull.INSTANCE)
            it.asJsonObject.add("portOrcsp", JsonNull.INSTANCE)
        }
    }

    @Test
    fun deadCarrierTriggersReconnectToTheNextRelay() {
        // maria has no active game saved, so Free Fire is tapped before connecting.
        val screen = connect(homeOf("maria@evnotia.test", "admin123").apply { click("Free Fire") })
        @Suppress("UNCHECKED_CAST")
        val carrierDead = EvnoTiaVpnService::class.java.getDeclaredField("_carrierDead")
            .apply { isAccessible = true }.get(null) as MutableSharedFlow<String>
        carrierDead.tryEmit("O servidor parou de responder. Trocando de relay…")
        screen.waitForText("[Reconnect] tentando")
        screen.waitFor("the session log") { api.sessionLogs.isNotEmpty() }
        // The connection that was lost is logged once, with the reason connection_lost.
        assertEquals("connection_lost", api.sessionLogs.single().get("disconnectReason").asString)
        screen.waitFor("the tunnel to be down") { EvnoTiaVpnService.vpnState.value == VpnState.DISCONNECTED }
        // The test ends only when both the service state and the button are back to disconnected.
        screen.waitFor("the connect button") { !screen.shows("DESCONECTAR") && screen.shows("CONECTAR") }
    }

    @Test
    fun prepareMultipathThenConnectBuildsOneRouter() {
        val app = RuntimeEnvironment.getApplication()
        val host = AndroidHost(app)
        // The SP carrier carries the client private key and proxy port 51821 but no AKM or Orcsp
        // port. The proxy carrier has no key, no proxy port, AKM port 40002 and Orcsp port 40001.
        val sp = CarrierLoadItem(
            "orcsp-sp1", "Orcsp", "mrp7A/c12EiJkn2Vyv/2HwaIaWMEhq1XLfE6FkqR8Wk=",
            "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=", "10.8.0.2/32", "127.0.0.2", null, null,
            "127.0.8.1", 51820, 51821, null, null, "SP"
        )
        val proxy = CarrierLoadItem(
            "mao-proxy1", "Norte Net", "HIgo9xNzJMWLKASShiTqIybxZ0U3wGLiUeJ1PKf8ykw=", "", "10.99.0.2/20",
            "127.0.0.3", null, null, "127.0.9.1", 51820, null, 40002, 40001, "MAO"
        )
        // Both carriers are serialized to the same JSON shape the service reads from the
        // carriersJson extra.
        val json = Gson().toJson(listOf(sp, proxy))
        val prepare = Intent(app, EvnoTiaVpnService::class.java).setAction("PREPARE_MULTIPATH")
            .putExtra("carriersJson", json).putExtra("spName", "orcsp-sp1")
        app.startService(prepare)
        // A second PREPARE_MULTIPATH arrives while the first is still preparing. The single socket
        // asserted below shows that it does not bind the proxy a second time.
        app.startService(prepare) // a second start while the first still prepares
        // The started service receives the queued intents only once the host delivers them.
        host.deliverStartedServices()
        // A single 10-second deadline is shared by both polling loops below.
        val end = System.currentTimeMillis() + 10_000
        while (socketsOnProxyPort() == 0 && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(1, socketsOnProxyPort())

        app.startForegroundService(Intent(app, EvnoTiaVpnService::class.java).setAction("CONNECT")
            .putExtra("privateKey", sp.clientPrivKey).putExtra("publicKey", sp.publicKey)
            .putExtra("endpoint", "127.0.0.2:51820").putExtra("address", sp.userLocalIp).putExtra("dns", "127.0.0.1")
            .putStringArrayListExtra("allowedIps", arrayListOf("0.0.0.0/0"))
            .putExtra("carriersJson", json).putExtra("spName", "orcsp-sp1"))
        host.deliverStartedServices()
        // CONNECT reuses the end time set for the prepare wait, so both steps together must finish
        // within 10 seconds.
        while (EvnoTiaVpnService.vpnState.value != VpnState.CONNECTED && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(VpnState.CONNECTED, EvnoTiaVpnService.vpnState.value)
        // Connecting reuses the proxy that PREPARE_MULTIPATH bound, so the socket count stays at
        // one.
        assertEquals(1, socketsOnProxyPort())
        host.destroyAll()
        // Destroying the service closes the proxy socket, leaving none on the port.
        assertEquals(0, socketsOnProxyPort())
    }
}
