/*
 * Wraps the game API so callers never see exceptions: failures become an empty list, null or
 * false, and are logged. The full game list is kept in memory and reused until a forced refresh or
 * clearCache. Calls tied to a user read the current user UUID once from SessionManager and return
 * early without a request when no user is stored.
 */
package com.evnotia.android.domain.repository

import android.util.Log

import com.evnotia.android.data.local.SessionManager
import com.evnotia.android.data.remote.api.EvnoTiaApi
import com.evnotia.android.data.remote.model.ActiveGame
import com.evnotia.android.data.remote.model.SisGame

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.first

@Singleton
class GameRepository @Inject constructor(
    private val api: EvnoTiaApi,
    private val sessionManager: SessionManager
) {
    /**
     * Null means not loaded. Only a successful getGames sets it, and clearCache resets it.
     */
    private var cachedGames: List<SisGame>? = null

    suspend fun getGames(forceRefresh: Boolean = false): List<SisGame> {
        // For example, getGames() after a successful load returns the cached list with no request,
        // while getGames(true) always calls the API.
        if (!forceRefresh && cachedGames != null) {
            return cachedGames!!
        }
        return try {
            val response = api.getAllGames(false)
            if (response.isSuccessful) {
                // A successful response with no body is cached as an empty list, so later
                // non-forced calls return empty without a request.
                val games = response.body() ?: emptyList()
                cachedGames = games
                games
            } else {
                Log.e(TAG, "Erro ao buscar jogos: ${response.code()}")
                // A failed refresh keeps and returns the last good list instead of replacing it.
                cachedGames ?: emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao buscar jogos", e)
            cachedGames ?: emptyList()
        }
    }

    suspend fun getGameWithRoutes(uuid: String): SisGame? {
        return try {
            // Passes true where getGames passes false; the result is never cached.
            val response = api.getGameByUuid(uuid, true)
            if (response.isSuccessful) response.body() else null
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao buscar jogo $uuid com rotas", e)
            null
        }
    }

    suspend fun getUserActiveGames(): List<ActiveGame> {
        // first() takes the current stored value once; a null UUID yields an empty list without a
        // request.
        val userUuid = sessionManager.userUuidFlow.first() ?: return emptyList()
        return try {
            val response = api.getUserActiveGames(userUuid)
            if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao buscar jogos favoritos", e)
            emptyList()
        }
    }

    suspend fun updateActiveGames(games: List<ActiveGame>): Boolean {
        val userUuid = sessionManager.userUuidFlow.first() ?: return false
        return try {
            // The result reflects only the HTTP status; any response body is ignored.
            val response = api.updateUserActiveGames(userUuid, games)
            response.isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao atualizar jogos favoritos", e)
            false
        }
    }

    fun clearCache() {
        cachedGames = null
    }

    suspend fun updateFavMode(stability: Boolean): Boolean {
        val userUuid = sessionManager.userUuidFlow.first() ?: return false
        return try {
            val response = api.updateUserFavMode(userUuid, stability)
            if (response.isSuccessful) {
                // The local session is changed only after the server accepts the new mode, so the
                // two stay in step on failure.
                sessionManager.updateStability(stability)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao atualizar modo favorito", e)
            false
        }
    }

    companion object {
        private const val TAG = "GameRepository"
    }
}
