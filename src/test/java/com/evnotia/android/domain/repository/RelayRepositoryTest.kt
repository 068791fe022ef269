/*
 * Tests RelayRepository with Retrofit pointed at a local port where nothing listens, so every API
 * call fails at once and only the failure paths and the local ping measurement run.
 */
package com.evnotia.android.domain.repository

import com.evnotia.android.data.remote.api.EvnoTiaApi
import com.evnotia.android.data.remote.model.RelayResumed
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class RelayRepositoryTest {

    // nothing listens on the discard port here: every API call fails at once
    private val repository = RelayRepository(
        Retrofit.Builder().baseUrl("http://127.0.0.1:9/").addConverterFactory(GsonConverterFactory.create()).build()
            .create(EvnoTiaApi::class.java)
    )

    @Test
    fun failedCallsGiveEmptyOrNull() = runBlocking {
        assertTrue(repository.getRelays().isEmpty())
        assertNull(repository.getRelayById("1"))
        assertNull(repository.getUserCredential("1", "u-joao"))
    }

    @Test
    fun measuresEveryRelayAndPicksOneThatAnswered() = runBlocking {
        // Every RelayPriority must give the same result here, since only one relay can answer.
        for (priority in RelayPriority.values()) {
            // The RelayResumed objects are rebuilt on each pass because findBestRelay writes the
            // ping fields into them.
            val silent = RelayResumed("1", "sem-endereco", "", null)
            val live = RelayResumed("2", "orcsp-sp1", "127.0.0.2", null)
            val logs = mutableListOf<String>()
            assertSame(live, repository.findBestRelay(listOf(silent, live), priority) { logs += it })
            // An unreachable relay gets Int.MAX_VALUE in both ping fields, which keeps it behind
            // any relay that answered.
            assertEquals(Int.MAX_VALUE, silent.pingMs)
            assertEquals(Int.MAX_VALUE, silent.pingMsIpv4)
            assertTrue(live.pingMs < 1000)
            // A relay with only an IPv4 address ends with pingMs equal to its IPv4 ping and
            // chosenIp set to that address.
            assertEquals(live.pingMsIpv4, live.pingMs)
            assertEquals("127.0.0.2", live.chosenIp)
            assertTrue(logs.any { "sem-endereco" in it } && logs.any { "orcsp-sp1" in it })
        }
        // When no relay has an address to ping, the result is null.
        assertNull(repository.findBestRelay(listOf(RelayResumed("1", "x", null, null)), RelayPriority.STABILITY) {})
    }
}
