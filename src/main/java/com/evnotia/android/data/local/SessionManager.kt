/*
 * Keeps the signed-in session in one preferences DataStore and exposes each stored value as a
 * Flow. The stored values are the auth tokens, the profile fields, the admin and stability flags,
 * and a JSON string of active games. Each suspend writer runs a single atomic edit, after which
 * the flows re-emit. clearSession removes every key, so each flow falls back to null or its
 * default.
 */
package com.evnotia.android.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's preferences DataStore, one file for the whole session. */
val Context.dataStore by preferencesDataStore(name = "evnotia_session")

@Singleton
class SessionManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private val KEY_TOKEN = stringPreferencesKey("auth_token")
        private val KEY_REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        private val KEY_USER_UUID = stringPreferencesKey("user_uuid")
        private val KEY_USER_NAME = stringPreferencesKey("user_name")
        private val KEY_USER_FIRST_NAME = stringPreferencesKey("user_first_name")
        private val KEY_USER_EMAIL = stringPreferencesKey("user_email")
        private val KEY_IS_ADMIN = booleanPreferencesKey("is_admin")
        private val KEY_STABILITY = booleanPreferencesKey("stability")
        private val KEY_ACTIVE_GAMES = stringPreferencesKey("active_games")
    }

    // Each flow maps the whole preferences snapshot, so it emits on a change to any key, not only
    // its own.
    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[KEY_TOKEN] }
    val refreshTokenFlow: Flow<String?> = context.dataStore.data.map { it[KEY_REFRESH_TOKEN] }
    val userUuidFlow: Flow<String?> = context.dataStore.data.map { it[KEY_USER_UUID] }
    val userFirstNameFlow: Flow<String?> = context.dataStore.data.map { it[KEY_USER_FIRST_NAME] }
    val userEmailFlow: Flow<String?> = context.dataStore.data.map { it[KEY_USER_EMAIL] }
    val isAdminFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_IS_ADMIN] ?: false }
    // Stability defaults to true when never saved, whereas isAdmin defaults to false.
    val stabilityFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_STABILITY] ?: true }
    val activeGamesFlow: Flow<String?> = context.dataStore.data.map { it[KEY_ACTIVE_GAMES] }
    // A null or empty token counts as logged out; no expiry check happens here.
    val isLoggedInFlow: Flow<Boolean> = context.dataStore.data.map { !it[KEY_TOKEN].isNullOrEmpty() }

    // Both tokens are written in one transaction, so a reader never sees a new token paired with
    // an old refresh token.
    suspend fun saveTokens(token: String, refreshToken: String) {
        context.dataStore.edit {
            it[KEY_TOKEN] = token
            it[KEY_REFRESH_TOKEN] = refreshToken
        }
    }

    // All six profile values are replaced together in one edit.
    suspend fun saveUserData(uuid: String, name: String, firstName: String, email: String, isAdmin: Boolean, stability: Boolean) {
        context.dataStore.edit {
            it[KEY_USER_UUID] = uuid
            it[KEY_USER_NAME] = name
            it[KEY_USER_FIRST_NAME] = firstName
            it[KEY_USER_EMAIL] = email
            it[KEY_IS_ADMIN] = isAdmin
            it[KEY_STABILITY] = stability
        }
    }
    
    suspend fun updateStability(stability: Boolean) {
        context.dataStore.edit {
            it[KEY_STABILITY] = stability
        }
    }

    // The caller's JSON is stored as-is, with no parsing or validation.
    suspend fun saveActiveGames(json: String) {
        context.dataStore.edit {
            it[KEY_ACTIVE_GAMES] = json
        }
    }

    // Tokens are cleared too, so isLoggedInFlow emits false and stabilityFlow reverts to true.
    suspend fun clearSession() {
        context.dataStore.edit { it.clear() }
    }
}
