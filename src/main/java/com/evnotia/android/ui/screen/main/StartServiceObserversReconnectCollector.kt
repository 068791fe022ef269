/*
 * Handles reconnect notices from a flow. It logs the message to the UI log and the session, then
 * tries the next relay.
 */
package com.evnotia.android.ui.screen.main

import kotlinx.coroutines.flow.FlowCollector

internal class StartServiceObserversReconnectCollector(private val viewModel: HomeViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.addLog("⚠ $value")
        viewModel.sessionCollector.log(value)
        viewModel.attemptReconnectToNextRelay()
    }
}
