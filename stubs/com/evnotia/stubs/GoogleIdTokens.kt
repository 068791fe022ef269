package com.evnotia.stubs

/*
 * Stand-in for Google's ID tokens, shared by the sign-in stand-in (ShadowCredentialManager), which
 * issues them, and the API stand-in's auth/google, which accepts only tokens signed here.
 */

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object GoogleIdTokens {
    private val key = SecretKeySpec("evnotia-stub-google-signing-key".toByteArray(), "HmacSHA256")
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /**
     * Google issues RS256-signed JWTs; this is just e-mail plus HMAC.
     */
    fun issue(email: String): String {
        val payload = b64.encodeToString(email.toByteArray())
        return "$payload.${sign(payload)}"
    }

    /** The e-mail a token was issued for, or null when this stand-in did not sign it. */
    fun verify(token: String?): String? {
        val payload = token?.substringBefore('.', "")?.takeIf { it.isNotEmpty() } ?: return null
        if (token.substringAfter('.') != sign(payload)) return null
        return String(Base64.getUrlDecoder().decode(payload))
    }

    private fun sign(payload: String): String =
        b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(payload.toByteArray()))
}
