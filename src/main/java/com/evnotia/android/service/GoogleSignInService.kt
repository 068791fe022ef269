package com.evnotia.android.service

import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Wrapper em torno do AndroidX CredentialManager para o novo fluxo de
 * Google Sign-In ("Sign in with Google" via Credential Manager API).
 */
@Singleton
class GoogleSignInService @Inject constructor() {

    companion object {
        private const val TAG = "GoogleSignIn"
        // Web client ID do Google Cloud
        private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    }

    /**
     * Abre o seletor de conta Google e retorna o ID token, ou null em caso de
     * cancelamento / erro.
     */
    suspend fun signIn(context: Context): String? {
        // Every failure path returns null, so callers cannot tell a cancelled picker from an
        // error; only the log level differs.
        return try {
            val credentialManager = CredentialManager.create(context)

            // Mostra o seletor completo, sem filtrar por contas já autorizadas.
            val googleOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(WEB_CLIENT_ID)
                .build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleOption)
                .build()

            // getCredential suspends until the user picks an account or dismisses the sheet;
            // dismissal throws the cancellation exception caught below.
            val result = credentialManager.getCredential(context, request)
            val credential = result.credential

            // Google ID tokens arrive as a CustomCredential whose type must match before
            // createFrom can parse its data bundle.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                val googleIdToken = GoogleIdTokenCredential.createFrom(credential.data)
                Log.d(TAG, "Google Sign-In OK")
                googleIdToken.idToken
            } else {
                Log.w(TAG, "Tipo de credencial inesperado: ${credential.type}")
                null
            }
        } catch (e: GetCredentialCancellationException) {
            Log.d(TAG, "Usuário cancelou o login")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Erro no Google Sign-In", e)
            null
        }
    }
}
