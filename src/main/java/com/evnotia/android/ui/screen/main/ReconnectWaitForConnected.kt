/*
 * Polls the VPN state every 100ms until it is connected, with no timeout, and only ever returns
 * true.
 */
package com.evnotia.android.ui.screen.main

import com.evnotia.android.service.VpnState
import kotlinx.coroutines.delay

internal suspend fun HomeViewModel.waitForConnected(): Boolean {
    while (vpnState.value != VpnState.CONNECTED) {
        delay(100)
    }
    return true
}
