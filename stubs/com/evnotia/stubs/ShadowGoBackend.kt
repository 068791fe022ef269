package com.evnotia.stubs

/*
 * Stand-in for WireGuard's native backend (wg-go is not loadable here): it loads nothing, records
 * the state and configuration the app sets, and reports for the configured peer the byte counters
 * and last handshake that a run sets in [rxBytes], [txBytes] and [lastHandshakeMillis].
 */

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {

    companion object {
        @Volatile var state: Tunnel.State = Tunnel.State.DOWN
        @Volatile var config: Config? = null
        @Volatile var rxBytes: Long = 0
        @Volatile var txBytes: Long = 0
        @Volatile var lastHandshakeMillis: Long = 0

        fun reset() {
            state = Tunnel.State.DOWN
            config = null
            rxBytes = 0
            txBytes = 0
            lastHandshakeMillis = 0
        }
    }

    @Implementation
    protected fun __constructor__(context: Context) {
    }

    @Implementation
    protected fun setState(tunnel: Tunnel, newState: Tunnel.State, newConfig: Config?): Tunnel.State {
        state = newState
        config = if (newState == Tunnel.State.UP) newConfig else null
        tunnel.onStateChange(newState)
        return newState
    }

    @Implementation
    protected fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        // Only the first peer is reported here, whereas GoBackend reports every peer of the
        // running config.
        val peer = config?.peers?.firstOrNull() ?: return stats
        Statistics::class.java.getDeclaredMethod("add", Key::class.java, Long::class.java, Long::class.java, Long::class.java)
            .apply { isAccessible = true }
            .invoke(stats, peer.publicKey, rxBytes, txBytes, lastHandshakeMillis)
        return stats
    }
}
