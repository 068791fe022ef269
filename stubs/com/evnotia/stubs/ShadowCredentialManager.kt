package com.evnotia.stubs

/*
 * Stand-in for Google sign-in through the platform's Credential Manager (the account picker and
 * Google's ID tokens cannot be had here). getCredential answers with a Google ID-token credential
 * for the account named by the system property evnotia.googleAccount, and cancels as the user
 * would when none is named.
 */

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class ShadowCredentialManager {

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        // The request and cancellationSignal are ignored here; the platform honours both.
        val account = System.getProperty("evnotia.googleAccount")
        executor.execute {
            if (account.isNullOrEmpty()) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Seletor fechado"))
            } else {
                val google = GoogleIdTokenCredential.Builder()
                    .setId(account)
                    .setIdToken(GoogleIdTokens.issue(account))
                    .build()
                callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
            }
        }
    }
}
