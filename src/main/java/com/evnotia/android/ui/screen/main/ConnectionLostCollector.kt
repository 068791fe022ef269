/*
 * Reacts to each connection-lost message by logging it in two places, submitting the session log
 * and showing the message as the UI error.
 */
package com.evnotia.android.ui.screen.main

import kotlinx.coroutines.flow.FlowCollector

class ConnectionLostCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.addLog("✗ $value")
        viewModel.sessionCollector.log("Desconexão: $value")
        viewModel.submitSessionLogAsync("connection_lost")
        viewModel._uiState.value = viewModel._uiState.value.copy(errorMessage = value)
    }
}
