/*
 * Pairs each emitted byte count with the VPN service's current txBytes value and passes both to
 * the session statistics.
 */
package com.evnotia.android.ui.screen.main

import com.evnotia.android.service.EvnoTiaVpnService

import kotlinx.coroutines.flow.FlowCollector

class StatsCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.sessionCollector.updateStats(value, EvnoTiaVpnService.txBytes.value)
    }
}
