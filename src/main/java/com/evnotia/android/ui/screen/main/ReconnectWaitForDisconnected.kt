/*
 * Suspends, polling every 100ms with no timeout, until the VPN reports disconnected.
 */
package com.evnotia.android.ui.screen.main

import com.evnotia.android.service.VpnState
import kotlinx.coroutines.delay

internal suspend fun HomeViewModel.waitForDisconnected() {
    while (vpnState.value != VpnState.DISCONNECTED) delay(100)
}
