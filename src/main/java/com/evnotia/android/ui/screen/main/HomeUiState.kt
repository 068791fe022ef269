/*
 * Holds the home screen's user, subscription, game, relay connection, log, error and search state
 * as one immutable value.
 */
package com.evnotia.android.ui.screen.main

import com.evnotia.android.data.remote.model.RelayResumed
import com.evnotia.android.data.remote.model.SisGame

/**
 * The defaults describe the state before loading: the subscription check starts out pending, and
 * no relay, error or search text is set yet.
 */
data class HomeUiState(
    val userName: String = "",
    val isAdmin: Boolean = false,
    val hasSubscription: Boolean = false,
    val isCheckingSubscription: Boolean = true,
    val games: List<SisGame> = emptyList(),

    val isConnecting: Boolean = false,
    val isSearchingRelay: Boolean = false,
    val selectedRelay: RelayResumed? = null,
    val logs: List<String> = emptyList(),
    val errorMessage: String? = null,
    val searchQuery: String = ""
)
