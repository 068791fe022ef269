/*
 * Checks the login screens and the session kept in SessionManager: email and Google sign-in, field
 * validation, the device-binding check, logout, the splash for a stored session, and access-token
 * refresh. Several tests shorten api.accessTokenTtlMs to 2 seconds and sleep just past it, so the
 * next call carries an expired token. Results are read from the screen, from api.requests and from
 * the stored token flows.
 */
package com.evnotia.android

import android.provider.Settings
import com.evnotia.android.data.local.SessionManager
import com.evnotia.android.data.remote.api.ApiProvider
import com.evnotia.android.data.remote.api.AuthInterceptor
import com.evnotia.android.data.remote.api.TokenAuthenticator
import com.evnotia.android.di.AppModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class LoginTest : AppTest() {

    /**
     * A fresh SessionManager on each access, so reads go to what the app stored rather than to a
     * cached instance.
     */
    private val session get() = SessionManager(RuntimeEnvironment.getApplication())

    @Test
    fun emailLoginSavesSessionAndReachesHomeWithFirstNameAndGames() {
        val screen = loginAs("joao@evnotia.test", "senha123")
        screen.waitForText("Free Fire")
        screen.waitForText("João")
        assertTrue(screen.shows("Mobile Legends"))
        assertTrue(screen.shows("Call of Duty Mobile"))
        // Valorant is not among joao's games, and LOG DO SISTEMA appears only in the admin layout.
        assertFalse(screen.shows("Valorant"))
        assertFalse(screen.shows("LOG DO SISTEMA"))
        assertTrue(api.requests.contains("GET user/verify-user 200"))
        runBlocking {
            assertNotNull(session.tokenFlow.first())
            assertNotNull(session.refreshTokenFlow.first())
            assertEquals("u-joao", session.userUuidFlow.first())
            assertTrue(session.activeGamesFlow.first()!!.contains("g-1"))
        }
    }

    @Test
    fun adminLandsOnAdminLayout() {
        val screen = loginAs("maria@evnotia.test", "admin123")
        screen.waitForText("LOG DO SISTEMA")
        screen.waitForText("Maria")
    }

    @Test
    fun emptyFieldsAndWrongPasswordShowTheirMessages() {
        val screen = launch()
        screen.waitForText("Email")
        screen.click("ENTRAR")
        assertTrue(screen.shows("Por favor, digite seu email"))
        screen.type(0, "joao@evnotia.test")
        assertFalse("editing clears the error", screen.shows("Por favor"))
        screen.click("ENTRAR")
        assertTrue(screen.shows("Por favor, digite sua senha"))
        // While either field is empty, no authenticate request is sent.
        assertTrue(api.requests.none { "auth/authenticate" in it })

        // Field index 1 is the password, so this attempt reaches the API with a wrong password.
        screen.type(1, "errada")
        screen.click("ENTRAR")
        screen.waitForText("Email ou senha incorretos")
        runBlocking { assertEquals(null, session.tokenFlow.first()) }
    }

    @Test
    fun deviceBoundToAnotherAccountEndsTheSession() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // A non-empty ANDROID_ID makes the device check run. maria binds this id first, so joao's
        // later login on the same device is refused and his session is not kept.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "android-id-1")
        loginAs("maria@evnotia.test", "admin123").apply {
            click("Sair")
            waitForText("Senha")
            waitFor("Home to leave") { !shows("CONECTAR") }
            type(0, "joao@evnotia.test")
            type(1, "senha123")
            click("ENTRAR")
            waitForText("Este aparelho já está vinculado a outra conta EvnoTia.")
            assertFalse(shows("SELECIONE O JOGO"))
        }
        runBlocking { assertEquals(null, session.tokenFlow.first()) }
    }

    @Test
    fun withoutDeviceIdTheLoginGoesThrough() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // With an empty ANDROID_ID the device check is skipped entirely and the login still
        // succeeds.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "")
        loginAs("joao@evnotia.test", "senha123")
        assertTrue(api.requests.none { "security/device-check" in it })
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheCallRetried() {
        // Tokens live 2 seconds and the sleep is 2.1 seconds, so the first call after relaunch
        // carries an expired token.
        api.accessTokenTtlMs = 2_000
        loginAs("joao@evnotia.test", "senha123").close()
        val firstToken = runBlocking { session.tokenFlow.first() }
        Thread.sleep(2_100)
        // The expected sequence is a 401 on subscription/verify, one refresh answered with 200,
        // and a retry of the same call answered with 200.
        launch().waitForText("ASSINATURA INATIVA")
        assertTrue(api.requests.contains("GET subscription/verify 401"))
        assertTrue(api.requests.contains("POST auth/refresh-token 200"))
        assertTrue(api.requests.contains("GET subscription/verify 200"))
        runBlocking { assertFalse(firstToken == session.tokenFlow.first()) }
    }

    @Test
    fun parallelCallsAfterExpiryKeepTheSession() {
        api.accessTokenTtlMs = 2_000
        loginAs("joao@evnotia.test", "senha123").close()
        Thread.sleep(2_100)
        val provider = ApiProvider()
        val client = AppModule.provideOkHttpClient(AuthInterceptor(session), TokenAuthenticator(session, provider))
        val evnotiaApi = AppModule.provideEvnoTiaApi(AppModule.provideRetrofit(client), provider)
        // Four calls run at once with the same expired token. All must succeed and a token must
        // remain, so concurrent 401s must not end the session.
        val answers = runBlocking { List(4) { async(Dispatchers.IO) { evnotiaApi.verifySubscription() } }.awaitAll() }
        assertTrue(answers.all { it.isSuccessful })
        runBlocking { assertNotNull(session.tokenFlow.first()) }
    }

    @Test
    fun refusedRefreshClearsTheSession() {
        api.accessTokenTtlMs = 2_000
        loginAs("joao@evnotia.test", "senha123").close()
        runBlocking { session.saveTokens(session.tokenFlow.first()!!, "revoked") }
        Thread.sleep(2_100)
        launch().waitFor("session cleared") { runBlocking { session.tokenFlow.first() == null } }
        assertTrue(api.requests.contains("POST auth/refresh-token 401"))
    }

    @Test
    fun logoutReturnsToLoginAndANewStartStaysThere() {
        loginAs("joao@evnotia.test", "senha123").apply {
            click("Sair")
            waitForText("Senha")
            // Waiting for the token to clear shows that logout wipes the stored session and not
            // only the screen.
            waitFor("the session to clear") { runBlocking { session.tokenFlow.first() == null } }
        }
        launch().apply {
            waitForText("Senha")
            assertFalse(shows("SELECIONE O JOGO"))
        }
    }

    @Test
    fun storedSessionGoesFromSplashToHome() {
        loginAs("joao@evnotia.test", "senha123").close()
        launch().apply {
            // The splash text must appear within 1 second of launch, before Home replaces it.
            waitForText("DO NORTE PARA O GAME", timeoutMs = 1000)
            waitForText("SELECIONE O JOGO")
            waitForText("João")
        }
    }

    @Test
    fun googleSignInReachesHomeAndCancellingShowsMessage() {
        val screen = launch()
        screen.waitForText("ENTRAR COM GOOGLE")
        screen.click("ENTRAR COM GOOGLE")
        // Without the evnotia.googleAccount property, this sign-in ends as cancelled.
        screen.waitForText("Login com Google cancelado")

        // The system property names the Google account that the sign-in returns.
        System.setProperty("evnotia.googleAccount", "ana@evnotia.test")
        screen.click("ENTRAR COM GOOGLE")
        screen.waitForText("SELECIONE O JOGO")
        screen.waitForText("Ana")
    }

    @Test
    fun googleAccountUnknownToTheApiIsRefused() {
        // An account the API does not know is refused after the Google step.
        System.setProperty("evnotia.googleAccount", "ninguem@gmail.test")
        val screen = launch()
        screen.waitForText("ENTRAR COM GOOGLE")
        screen.click("ENTRAR COM GOOGLE")
        screen.waitForText("Conta Google não reconhecida")
    }
}
