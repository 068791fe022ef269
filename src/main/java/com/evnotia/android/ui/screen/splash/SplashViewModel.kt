/*
 * Exposes the session manager's login flag as a flow, which the splash screen collects to choose
 * between home and login.
 */
package com.evnotia.android.ui.screen.splash

import androidx.lifecycle.ViewModel

import com.evnotia.android.data.local.SessionManager

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow

@HiltViewModel
class SplashViewModel @Inject constructor(
    sessionManager: SessionManager
) : ViewModel() {
    val isLoggedIn: Flow<Boolean> = sessionManager.isLoggedInFlow
}
