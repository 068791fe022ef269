package com.evnotia.android.data.remote.api

import android.util.Log
import com.evnotia.android.data.local.SessionManager
import com.evnotia.android.data.remote.model.LoginResponse
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp Authenticator para refresh automático de tokens
 * Tenta renovar o token quando recebe 401 (Unauthorized)
 */
@Singleton
class TokenAuthenticator @Inject constructor(
    private val sessionManager: SessionManager,
    private val apiProvider: ApiProvider
) : Authenticator {

    companion object {
        private const val TAG = "TokenAuthenticator"
    }

    /**
     * OkHttp resends the request returned here; returning null stops retrying and hands the 401
     * back to the caller.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // Evitar loops infinitos - se já tentou refresh, desistir
        if (response.request.header("X-Refresh-Retry") != null ||
            response.request.url.encodedPath.endsWith("auth/refresh-token")) {
            // The request rebuilt below carries this header, so a second 401 after one refresh
            // ends here; so does a 401 to the refresh call itself. Either way the session is
            // cleared.
            Log.w(TAG, "Refresh já tentado, forçando logout")
            runBlocking { sessionManager.clearSession() }
            return null
        }

        // Obter refresh token atual (bloqueante)
        val refreshToken = runBlocking { sessionManager.refreshTokenFlow.first() }

        // A null or empty refresh token both end the session without calling the server.
        if (refreshToken.isNullOrEmpty()) {
            Log.w(TAG, "Sem refresh token disponível")
            runBlocking { sessionManager.clearSession() }
            return null
        }

        // authenticate is synchronous, so the refresh runs blocking on OkHttp's calling thread.
        // Parallel 401s refresh one at a time; one that waited while another refreshed retries
        // with the token that refresh saved instead of spending the rotated refresh token.
        return synchronized(this) { runBlocking {
            val latestToken = sessionManager.tokenFlow.first()
            if (!latestToken.isNullOrEmpty() && response.request.header("Authorization") != "Bearer $latestToken") {
                return@runBlocking response.request.newBuilder().header("Authorization", "Bearer $latestToken").build()
            }
            try {
                val refreshResponse = apiProvider.api.refreshToken("Bearer $refreshToken")
                
                if (refreshResponse.isSuccessful) {
                    val loginResponse = refreshResponse.body()
                    val newToken = loginResponse?.token
                    
                    // An HTTP 2xx is not enough; the body must also report success and carry a
                    // non-empty token.
                    if (loginResponse?.isSuccess == true && !newToken.isNullOrEmpty()) {
                        // When the response has no new refresh token, the current one is saved
                        // again.
                        Log.d(TAG, "Token renovado com sucesso")
                        
                        // Salvar novos tokens
                        sessionManager.saveTokens(
                            token = loginResponse.token,
                            refreshToken = loginResponse.refreshToken ?: refreshToken
                        )
                        
                        // Reconstruir a request original com o novo token
                        response.request.newBuilder()
                            .header("Authorization", "Bearer ${loginResponse.token}")
                            .header("X-Refresh-Retry", "true")
                            .build()
                    } else {
                        Log.w(TAG, "Refresh retornou resposta inválida")
                        sessionManager.clearSession()
                        null
                    }
                } else {
                    Log.w(TAG, "Refresh falhou: ${refreshResponse.code()}")
                    sessionManager.clearSession()
                    null
                }
            } catch (e: IOException) {
                // A network failure keeps the session; the next 401 tries the refresh again.
                Log.e(TAG, "Erro de rede ao renovar token", e)
                null
            } catch (e: Exception) {
                // Any other exception clears the session just like a rejected refresh.
                Log.e(TAG, "Erro ao renovar token", e)
                sessionManager.clearSession()
                null
            }
        } }
    }
}
