/*
 * Exercises MultiCarrierManager: loading carriers, scoring them with real probes against
 * RelayStub, electing a MAO route for the multipath SP, and switching between SPs. Apart from the
 * probe test, scores are set by hand. Routes are then driven through computeMultipathRoutes, and
 * switches through the private maybeSwitch called by reflection. Each call counts as one tick of
 * the manager's sliding windows.
 */
package com.evnotia.android.service.multipath

import com.evnotia.android.service.multipath.MultiCarrierManager.CarrierLoadItem
import com.evnotia.stubs.RelayStub
import java.time.Instant
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiCarrierManagerTest {

    private val manager = MultiCarrierManager { true }

    /**
     * key is the client private key that an SP carrier needs. proxy, akm and orcsp are the proxy,
     * AKM and Orcsp ports.
     */
    private fun item(name: String, ip: String, key: String = "", proxy: Int? = null, akm: Int? = null, orcsp: Int? = null) =
        CarrierLoadItem(name, "isp", "pub", key, "10.8.0.2/32", ip, null, null, "127.0.8.1", 51820, proxy, akm, orcsp, null)

    private fun carrier(name: String) = manager.carriers.first { it.name == name }

    private fun tick(times: Int = 1) = repeat(times) { manager.computeMultipathRoutes() }

    @Test
    fun probesScoreLiveCarriersByRttAndLossAndMarkSilentOnesDead() = runBlocking {
        val relays = RelayStub().start()
        try {
            manager.loadCarriers(listOf(item("orcsp-sp1", "127.0.0.2", key = "k"), item("mao-morto", "127.0.0.9", orcsp = 40001)))
            manager.start()
            // Waits up to 10 seconds for the first round of scores, then stops the manager so the
            // values stay fixed.
            withTimeout(10_000) { manager.scoresUpdated.first() }
            manager.stop()
            val live = carrier("orcsp-sp1")
            assertEquals(0.0, live.lossPct, 0.0)
            // With no loss, the score equals the average RTT.
            assertEquals(live.avgRttMs, live.score, 0.0)
            assertTrue(live.score < 1000)
            val dead = carrier("mao-morto")
            // A carrier that never answers gets the Double.MAX_VALUE score, which ranks it below
            // every live one.
            assertEquals(Double.MAX_VALUE, dead.score, 0.0)
            assertEquals(10.0, dead.lossPct, 0.0)
        } finally {
            relays.stop()
        }
    }

    @Test
    fun loadSkipsSpWithoutCredentialAndProxyWithoutPorts() = runBlocking {
        manager.loadCarriers(listOf(
            item("orcsp-sem-cred", "127.0.0.2"),
            item("proxy-sem-porta", "127.0.0.3"),
            item("sem-ip", "", orcsp = 1),
            item("akm-relay-ok", "127.0.0.4", key = "k"),
            item("proxy-ok", "127.0.0.3", akm = 40002)
        ))
        // Three carriers are dropped: orcsp-sem-cred has no key, proxy-sem-porta has no port and
        // sem-ip has no IP. The survivors keep their input order.
        assertEquals(listOf("akm-relay-ok", "proxy-ok"), manager.carriers.map { it.name })
    }

    @Test
    fun maoIsElectedThenSwapsOnlyWhenDeadOrBetterIn27Of30Ticks() = runBlocking {
        val items = listOf(
            item("orcsp-sp1", "127.0.0.2", key = "k", proxy = 51821),
            item("mao-a", "127.0.0.3", orcsp = 40001),
            item("mao-b", "127.0.0.4", orcsp = 40011)
        )
        manager.loadCarriers(items)
        manager.setMultipathSp("orcsp-sp1")
        carrier("orcsp-sp1").score = 10.0
        carrier("mao-a").score = 50.0
        carrier("mao-b").score = 100.0
        // The first route is the SP's proxy endpoint, port 51821. The second is the MAO with the
        // lowest score, mao-a at 50.
        assertEquals(listOf("127.0.0.2:51821", "127.0.0.3:40001"), manager.computeMultipathRoutes())

        carrier("mao-b").score = 40.0 // better, but by less than 20 ms
        // At 40, mao-b beats mao-a's 50 by only 10, so these 4 ticks do not count as wins. At 20
        // it leads by 30 and every tick counts.
        tick(4)
        carrier("mao-b").score = 20.0
        tick(25)
        // The 4 non-winning ticks plus 26 winning ones fill a window of 30 with only 26 wins, one
        // short of 27.
        assertEquals("26 of 30 is not enough", "127.0.0.3:40001", manager.multipathRoutesAfterTick())
        assertEquals("the 27th winning tick swaps", "127.0.0.4:40011", manager.multipathRoutesAfterTick())

        carrier("mao-a").score = 5.0
        carrier("mao-b").score = Double.MAX_VALUE
        // A MAO whose score is MAX_VALUE is dropped at once, with no window needed.
        assertEquals("a dead MAO is swapped at once", "127.0.0.3:40001", manager.multipathRoutesAfterTick())

        // Reloading rebuilds the carrier objects, so the scores below are set on the new instances
        // and the election follows them.
        manager.loadCarriers(items)
        carrier("mao-a").score = Double.MAX_VALUE
        carrier("mao-b").score = 5.0
        assertEquals("after a reload the MAO follows its rebuilt carrier", "127.0.0.4:40011", manager.multipathRoutesAfterTick())
    }

    /**
     * The last route is the elected MAO's endpoint.
     */
    private fun MultiCarrierManager.multipathRoutesAfterTick() = computeMultipathRoutes().last()

    @Test
    fun spSwitchNeedsASustainedWindowAndThenBlocksTheWayBack() = runBlocking {
        manager.loadCarriers(listOf(item("orcsp-sp1", "127.0.0.2", key = "k"), item("akm-relay-sp2", "127.0.0.4", key = "k")))
        val sp1 = carrier("orcsp-sp1")
        val sp2 = carrier("akm-relay-sp2")
        val switches = mutableListOf<Pair<String, String>>()
        // An undispatched collector on the Unconfined dispatcher subscribes before maybeSwitch
        // first runs, so no switch can be emitted unseen.
        val collector = launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            manager.switchRequested.collect { switches += it.first.name to it.second.name }
        }
        val maybeSwitch = MultiCarrierManager::class.java.getDeclaredMethod("maybeSwitch").apply { isAccessible = true }
        val lastSwitchAt = MultiCarrierManager::class.java.getDeclaredField("lastSwitchAt").apply { isAccessible = true }

        manager.setActive(sp1)
        sp1.score = 200.0
        sp2.score = 50.0
        // With sp2 far better, 29 calls still decide nothing. The 30th fills the window and
        // requests the switch from sp1 to sp2.
        repeat(29) { maybeSwitch.invoke(manager) }
        assertTrue("no decision before the window is full", switches.isEmpty())
        maybeSwitch.invoke(manager)
        assertEquals(listOf("orcsp-sp1" to "akm-relay-sp2"), switches)

        manager.setActive(sp2)
        lastSwitchAt.set(manager, Instant.EPOCH) // past the 3-minute debounce
        sp1.score = 10.0
        sp2.score = 300.0
        // Even 60 ticks in which sp1 is much better bring no switch back from sp2 to sp1.
        repeat(60) { maybeSwitch.invoke(manager) }
        assertEquals("the way back stays blocked", 1, switches.size)
        collector.cancel()
    }
}
