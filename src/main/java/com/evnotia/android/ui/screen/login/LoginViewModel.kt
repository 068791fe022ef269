/*
 * Drives the login screen: it validates the typed credentials, runs email/password or Google
 * sign-in through AuthRepository, and publishes each step as an immutable LoginUiState on a
 * StateFlow. Both sign-in paths lead to finalizeLogin on success, so the repository accepting the
 * credentials is not yet success for the UI. The device check then decides: a duplicate device
 * ends the session and shows an error instead. Each attempt starts by replacing the whole state
 * with a loading state, which clears the error or success left by an earlier attempt.
 */
package com.evnotia.android.ui.screen.login

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evnotia.android.domain.repository.AuthRepository
import com.evnotia.android.domain.repository.AuthRepository.DeviceCheckOutcome
import com.evnotia.android.service.GoogleSignInService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val googleSignInService: GoogleSignInService
) : ViewModel() {

    /**
     * Only this ViewModel writes the state; screens observe the read-only view below.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun login(email: String, password: String) {
        // A validation failure only sets the message and keeps the other flags. The repository is
        // never called, so with a blank email and password only the email message shows.
        if (email.isBlank()) {
            _uiState.value = _uiState.value.copy(
                errorMessage = "Por favor, digite seu email"
            )
            return
        }
        if (password.isBlank()) {
            _uiState.value = _uiState.value.copy(
                errorMessage = "Por favor, digite sua senha"
            )
            return
        }

        viewModelScope.launch {
            // A new instance rather than copy, so isSuccess and errorMessage from a previous
            // attempt are reset.
            _uiState.value = LoginUiState(isLoading = true)
            val result = authRepository.login(email, password)
            result.onSuccess {
                // Suspends inside the same coroutine, so isLoading stays true until the device
                // check finishes.
                finalizeLogin()
            }.onFailure { error ->
                _uiState.value = LoginUiState(
                    errorMessage = error.message
                )
            }
        }
    }

    fun loginWithGoogle(context: Context) {
        viewModelScope.launch {
            _uiState.value = LoginUiState(isLoading = true)
            try {
                val idToken = googleSignInService.signIn(context)
                
                // A null token is treated as the user cancelling the Google dialog, not as an
                // error.
                if (idToken == null) {
                    _uiState.value = LoginUiState(
                        errorMessage = "Login com Google cancelado"
                    )
                    return@launch
                }

                val result = authRepository.loginWithGoogle(idToken)
                result.onSuccess {
                    finalizeLogin()
                }.onFailure { error ->
                    _uiState.value = LoginUiState(
                        errorMessage = error.message
                    )
                }
            } catch (e: Exception) {
                // Catches exceptions thrown by the sign-in service or the repository call;
                // failures returned as a Result go through onFailure above.
                Log.e(TAG, "Erro no login Google", e)
                _uiState.value = LoginUiState(
                    errorMessage = "Erro ao conectar com Google: ${e.message}"
                )
            }
        }
    }

    fun clearError() {
        // copy keeps isLoading and isSuccess as they are, so dismissing a message does not reset a
        // request in progress.
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * Verifica o dispositivo e só então emite [LoginUiState.isSuccess].
     *
     *  - [DeviceCheckOutcome.Ok] / [DeviceCheckOutcome.Inconclusive] → sucesso
     *    (fail-open no caso inconclusivo).
     *  - [DeviceCheckOutcome.DuplicateDevice] → encerra a sessão e exibe a
     *    mensagem no campo de erro.
     */
    private suspend fun finalizeLogin() {
        when (val outcome = authRepository.checkDevice()) {
            is DeviceCheckOutcome.Ok,
            is DeviceCheckOutcome.Inconclusive -> {
                // The branch is shared, so only the Inconclusive case has a reason to log.
                if (outcome is DeviceCheckOutcome.Inconclusive) {
                    Log.w(TAG, "device-check inconclusivo (reason=${outcome.reason}) — fail-open")
                }
                _uiState.value = LoginUiState(isSuccess = true)
            }
            is DeviceCheckOutcome.DuplicateDevice -> {
                // Derrubar a sessão antes de exibir o erro.
                authRepository.logout()
                _uiState.value = LoginUiState(errorMessage = outcome.message)
            }
        }
    }

    companion object {
        private const val TAG = "LoginViewModel"
    }
}
