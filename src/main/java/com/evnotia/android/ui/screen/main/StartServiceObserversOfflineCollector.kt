/*
 * Handles offline notices from a flow. It logs the message, records a fixed offline note in the
 * session and shows the message as the UI error.
 */
package com.evnotia.android.ui.screen.main

import kotlinx.coroutines.flow.FlowCollector

internal class StartServiceObserversOfflineCollector(private val viewModel: HomeViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.addLog("⚠ $value")
        viewModel.sessionCollector.log("Internet do user offline — aguardando 60s")
        viewModel._uiState.value = viewModel._uiState.value.copy(errorMessage = value)
    }
}
