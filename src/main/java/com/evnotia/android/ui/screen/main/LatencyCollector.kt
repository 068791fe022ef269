/*
 * Forwards each non-null latency sample to the session collector; null values are dropped and
 * nothing is recorded.
 */
package com.evnotia.android.ui.screen.main

import kotlinx.coroutines.flow.FlowCollector

class LatencyCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        value?.let { viewModel.sessionCollector.recordEvnotiaLatency(it) }
    }
}
