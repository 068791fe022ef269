/*
 * Wraps the remote API for sign-in, role and subscription checks and device checking, turning HTTP
 * responses and exceptions into Result values, booleans or a sealed outcome instead of letting
 * them escape. Both login paths follow one sequence: call the endpoint, reject non-2xx or
 * incomplete bodies, save the tokens to the session, then ask for admin status and save the user
 * profile and active games. The admin check runs only after the tokens are saved, and its answer
 * is stored with the user data. Device checking collects a fingerprint, sends it to the server and
 * maps every failure to Inconclusive, so it never throws.
 */
package com.evnotia.android.domain.repository

import android.util.Log
import com.google.gson.Gson
import com.evnotia.android.data.local.DeviceFingerprintCollector
import com.evnotia.android.data.local.SessionManager
import com.evnotia.android.data.remote.api.EvnoTiaApi
import com.evnotia.android.data.remote.model.DeviceCheckRequest
import com.evnotia.android.data.remote.model.DeviceCheckResponse
import com.evnotia.android.data.remote.model.GoogleOAuth2Request
import com.evnotia.android.data.remote.model.LoginRequest
import com.evnotia.android.data.remote.model.LoginResponse
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AuthRepository @Inject constructor(
    private val api: EvnoTiaApi,
    private val sessionManager: SessionManager,
    private val deviceFingerprintCollector: DeviceFingerprintCollector
) {
    companion object {
        private const val TAG = "AuthRepository"
    }

    /**
     * Tentar fazer login com email/senha
     * Retorna LoginResponse ou exception
     */
    suspend fun login(email: String, password: String): Result<LoginResponse> {
        return try {
            val response = api.login(LoginRequest(email, password))

            if (!response.isSuccessful) {
                // A 401 uses the raw error body text as the message and falls back to the fixed
                // text only when there is no error body; any other non-2xx code is put in the
                // message, so a 500 gives "Erro na autenticação: 500".
                if (response.code() == 401) {
                    val errorBody = response.errorBody()?.string()
                    val message = errorBody ?: "Email ou Senha incorreto, ou não existe"
                    return Result.failure(Exception(message))
                }
                return Result.failure(Exception("Erro na autenticação: ${response.code()}"))
            }

            val body = response.body()
            // A 2xx reply still fails when the body is missing, reports failure, or has a null or
            // empty token; the body's status becomes the message when it is non-null.
            if (body == null || !body.isSuccess || body.token.isNullOrEmpty()) {
                return Result.failure(Exception(body?.status ?: "Resposta inválida do servidor"))
            }

            // Salvar tokens
            sessionManager.saveTokens(body.token, body.refreshToken ?: "")

            // Verificar se é admin
            val isAdmin = verifyAdmin()

            // Salvar dados do usuário
            body.user?.let { user ->
                sessionManager.saveUserData(
                    uuid = user.uuid,
                    name = user.name,
                    firstName = user.firstName,
                    email = user.email,
                    isAdmin = isAdmin,
                    stability = user.stability
                )

                // Salvar jogos ativos
                if (!user.activeGames.isNullOrEmpty()) {
                    // Active games are serialized to a JSON string; a null or empty list skips
                    // this call, so this login writes no games value.
                    sessionManager.saveActiveGames(Gson().toJson(user.activeGames))
                }
            }

            // The whole response is returned even when user is null, and in that case no profile
            // is saved.
            Result.success(body)
        } catch (e: Exception) {
            Log.e(TAG, "Erro no login", e)
            // Any exception, including one thrown by the session writes, is reported with the
            // connection-error prefix plus the exception's message.
            Result.failure(Exception("Erro de conexão: ${e.message}"))
        }
    }

    /**
     * Tentar fazer login com Google OAuth
     * Retorna LoginResponse ou exception
     */
    suspend fun loginWithGoogle(idToken: String): Result<LoginResponse> {
        return try {
            val response = api.loginWithGoogle(GoogleOAuth2Request(idToken))

            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    val errorBody = response.errorBody()?.string()
                    val message = errorBody ?: "Falha na autenticação com Google"
                    return Result.failure(Exception(message))
                }
                return Result.failure(Exception("Erro na autenticação: ${response.code()}"))
            }

            val body = response.body()
            if (body == null || !body.isSuccess || body.token.isNullOrEmpty()) {
                // Unlike login, this path ignores body.status and always uses the fixed message.
                return Result.failure(Exception("Resposta inválida do servidor"))
            }

            // Salvar tokens
            sessionManager.saveTokens(body.token, body.refreshToken ?: "")

            // Verificar se é admin
            val isAdmin = verifyAdmin()

            // Salvar dados do usuário
            body.user?.let { user ->
                sessionManager.saveUserData(
                    uuid = user.uuid,
                    name = user.name,
                    firstName = user.firstName,
                    email = user.email,
                    isAdmin = isAdmin,
                    stability = user.stability
                )

                // Salvar jogos ativos
                if (!user.activeGames.isNullOrEmpty()) {
                    sessionManager.saveActiveGames(Gson().toJson(user.activeGames))
                }
            }

            Result.success(body)
        } catch (e: Exception) {
            Log.e(TAG, "Erro no login Google", e)
            Result.failure(Exception("Erro de conexão: ${e.message}"))
        }
    }

    /**
     * Verificar se usuário é admin
     */
    private suspend fun verifyAdmin(): Boolean {
        // Admin status falls back to false on a non-2xx reply, a null body or any exception, so a
        // failed check never fails the login; isAdmin is simply saved as false.
        return try {
            val response = api.verifyUserAdmin()
            if (response.isSuccessful) {
                response.body() ?: false
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao verificar admin", e)
            false
        }
    }

    /**
     * Verificar se tem assinatura ativa
     */
    suspend fun verifySubscription(): Boolean {
        // Uses the same false-by-default mapping as verifyAdmin, so callers cannot tell a missing
        // subscription from a failed request.
        return try {
            val response = api.verifySubscription()
            if (response.isSuccessful) {
                response.body() ?: false
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao verificar assinatura", e)
            false
        }
    }

    /**
     * Fazer logout
     */
    suspend fun logout() {
        // Only clears local session state; this method makes no server call.
        sessionManager.clearSession()
    }

    /**
     * Verifica se o aparelho não está vinculado a outro user (3-IDs server-side).
     * Fail-open: em caso de erro de rede/exceção, retorna Inconclusive (não bloqueia login).
     */
    suspend fun checkDevice(): DeviceCheckOutcome {
        return try {
            val fp = deviceFingerprintCollector.collect()
            // With no identifier there is nothing to compare, so the request is skipped and the
            // result is Inconclusive.
            if (!fp.hasAnyIdentifier) {
                Log.w(TAG, "Fingerprint vazio — pulando device-check")
                return DeviceCheckOutcome.Inconclusive("empty_fingerprint")
            }

            // The first slot holds the fixed platform name, and the three fingerprint IDs fill
            // slots two to four, each shifted by one.
            val response = api.deviceCheck(
                DeviceCheckRequest(
                    device1 = "android",
                    device2 = fp.deviceId1,
                    device3 = fp.deviceId2,
                    device4 = fp.deviceId3
                )
            )

            // Retrofit popula body em sucesso ou errorBody em erro.
            val body = response.body() ?: parseErrorBody(response.errorBody()?.string())

            // Order matters: a missing body is checked first, ok wins next, and only the reason
            // "duplicate" blocks; any other reason, including null, passes through as
            // Inconclusive(reason). For example, ok false with reason "duplicate" and no message
            // gives DuplicateDevice with the default text.
            when {
                body == null -> {
                    Log.w(TAG, "device-check sem body — fail-open")
                    DeviceCheckOutcome.Inconclusive("no_body")
                }
                body.ok -> DeviceCheckOutcome.Ok
                body.reason == "duplicate" -> DeviceCheckOutcome.DuplicateDevice(
                    body.message ?: "Este dispositivo já foi usado por outra conta."
                )
                else -> DeviceCheckOutcome.Inconclusive(body.reason)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro no device-check", e)
            DeviceCheckOutcome.Inconclusive("exception")
        }
    }

    /**
     * Reads a non-2xx body as a DeviceCheckResponse; a null or blank string, or text Gson cannot
     * parse, returns null, which checkDevice treats as having no body.
     */
    private fun parseErrorBody(raw: String?): DeviceCheckResponse? {
        if (raw.isNullOrBlank()) return null
        return try {
            Gson().fromJson(raw, DeviceCheckResponse::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao parsear errorBody do device-check: ${e.message}")
            null
        }
    }

    /**
     * Holds the three results of checkDevice: only DuplicateDevice carries a message for the user,
     * while Inconclusive carries a short tag such as empty_fingerprint, no_body or exception, or
     * the server's reason.
     */
    sealed class DeviceCheckOutcome {
        object Ok : DeviceCheckOutcome()
        data class DuplicateDevice(val message: String) : DeviceCheckOutcome()
        data class Inconclusive(val reason: String?) : DeviceCheckOutcome()
    }
}
