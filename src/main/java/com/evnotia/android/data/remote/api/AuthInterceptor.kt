/*
 * Adds a Bearer token to each outgoing OkHttp request except the login endpoints, reading the
 * current token from the session flow.
 */
package com.evnotia.android.data.remote.api

import com.evnotia.android.data.local.SessionManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import okhttp3.Interceptor
import okhttp3.Response

@Singleton
class AuthInterceptor @Inject constructor(
    private val sessionManager: SessionManager
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Matching uses contains on the encoded path, so any path holding either substring is left
        // without the header.
        val path = request.url.encodedPath

        // Não injeta Bearer nos endpoints de login
        val isAuthEndpoint = path.contains("auth/authenticate")
                || path.contains("auth/google")

        if (!isAuthEndpoint) {
            // Blocks the calling OkHttp thread until the flow emits, because intercept is
            // synchronous and cannot suspend.
            val token = runBlocking { sessionManager.tokenFlow.first() }
            // A null or empty token sends the request unchanged rather than with an empty Bearer
            // value.
            if (!token.isNullOrEmpty()) {
                val authenticated = request.newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
                return chain.proceed(authenticated)
            }
        }
        return chain.proceed(request)
    }
}
