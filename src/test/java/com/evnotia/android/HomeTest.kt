package com.evnotia.android

import android.content.Intent
import com.evnotia.android.data.local.SessionManager
import com.evnotia.android.data.remote.api.ApiProvider
import com.evnotia.android.data.remote.api.AuthInterceptor
import com.evnotia.android.data.remote.api.TokenAuthenticator
import com.evnotia.android.di.AppModule
import com.evnotia.android.domain.repository.GameRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {

    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun unpaidUserSeesInactiveSubscriptionAndCannotConnect() {
        val screen = loginAs("joao@evnotia.test", "senha123")
        screen.waitForText("ASSINATURA INATIVA")
        screen.click("ASSINAR AGORA")
        // ASSINAR AGORA opens the checkout page as a VIEW intent, and only the path ending is
        // checked.
        val checkout = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertTrue(checkout.dataString!!.endsWith("/checkout"))

        screen.click("CONECTAR")
        screen.waitForText("Assinatura necessária para conectar")
        // The subscription message comes with no service start, so the VPN is never attempted.
        assertTrue(shadowOf(app).nextStartedService == null)
    }

    @Test
    fun payingUserHasNoSubscriptionCard() {
        api.markPaying("joao@evnotia.test")
        val screen = loginAs("joao@evnotia.test", "senha123")
        screen.waitForText("Free Fire")
        assertTrue(api.requests.contains("GET subscription/verify 200"))
        assertFalse(screen.shows("ASSINATURA INATIVA"))
    }

    @Test
    fun searchFiltersTheGamesAndSaysWhenNothingMatches() {
        val screen = loginAs("joao@evnotia.test", "senha123")
        screen.waitForText("Free Fire")
        screen.type(0, "mobile")
        assertTrue(screen.shows("Mobile Legends"))
        assertFalse(screen.shows("Free Fire"))
        screen.type(0, "zzz")
        assertTrue(screen.shows("Nenhum jogo encontrado"))
    }

    @Test
    fun tappingGamesSavesAtOnceAndSyncsOnceAfterTheLastTap() {
        val screen = loginAs("maria@evnotia.test", "admin123")
        screen.waitForText("Free Fire")
        // Free Fire is added, Mobile Legends is added and Free Fire is removed again, which leaves
        // g-2 as the only active game.
        screen.click("Free Fire")
        screen.waitForText("Free Fire adicionado")
        screen.click("Mobile Legends")
        screen.click("Free Fire")
        screen.waitForText("Free Fire removido")
        screen.waitFor("the local save") {
            val saved = runBlocking { SessionManager(app).activeGamesFlow.first() }.orEmpty()
            saved.contains("g-2") && !saved.contains("g-1")
        }
        // The local save is already visible while no PUT has been sent, so the sync runs later
        // than the save.
        assertTrue("saved before the sync", api.requests.none { "active-games" in it && it.startsWith("PUT") })
        screen.waitFor("the sync") { api.requests.any { it.startsWith("PUT user/u-maria/active-games") } }
        screen.idle(3_000)
        // After 3 more idle seconds there is still only one PUT, so the three taps were sent as a
        // single sync after the last one.
        assertEquals(1, api.requests.count { it.startsWith("PUT user/u-maria/active-games") })
        assertEquals(listOf("g-2"), api.activeGamesOf("maria@evnotia.test"))
    }

    @Test
    fun savedActiveGamesAreSelectedAfterANewStart() {
        // Closing and then launching again makes the new start read the session and active games
        // saved by this login.
        loginAs("joao@evnotia.test", "senha123").close()
        val screen = launch()
        screen.waitForText("Free Fire")
        screen.click("Free Fire") // g-1 was saved as active, so this tap clears it
        screen.waitFor("the sync") { api.activeGamesOf("joao@evnotia.test").isEmpty() }
    }

    @Test
    fun updatePromptOffersTheNewVersionAndInstallsIt() {
        api.publishVersion(9, "2.7 Açaí")
        val screen = loginAs("joao@evnotia.test", "senha123")
        screen.waitForText("NOVA VERSÃO DISPONÍVEL")
        assertTrue(screen.shows("2.7 Açaí"))
        // DEPOIS only hides the dialog for this run. The next launch offers the update again.
        screen.click("DEPOIS")
        assertFalse(screen.shows("NOVA VERSÃO DISPONÍVEL"))
        screen.close()

        val again = launch()
        again.waitForText("ATUALIZAR AGORA")
        again.click("ATUALIZAR AGORA")
        var install: Intent? = null
        again.waitFor("the install intent") {
            install = shadowOf(app).nextStartedActivity
            install != null
        }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("com.evnotia.android.fileprovider", install!!.data!!.authority)
        val apk = File(app.cacheDir, "updates/evnotia-9.apk")
        assertTrue(apk.readText().contains("evnotia-9.apk"))
    }

    @Test
    fun noDialogWithoutANewerVersion() {
        val screen = loginAs("joao@evnotia.test", "senha123")
        screen.waitFor("the version check") { api.requests.any { "app/latest-version" in it } }
        // The 500 ms idle after the version call gives a late dialog time to appear before its
        // absence is asserted.
        screen.idle(500)
        assertFalse(screen.shows("NOVA VERSÃO DISPONÍVEL"))
    }

    @Test
    fun gameRepositoryCallsWorkAgainstTheApi() {
        loginAs("joao@evnotia.test", "senha123").close()
        val session = SessionManager(app)
        val provider = ApiProvider()
        // Builds the same client the app uses, with its interceptor and authenticator, on top of
        // the session saved by the login.
        val client = AppModule.provideOkHttpClient(AuthInterceptor(session), TokenAuthenticator(session, provider))
        val repository = GameRepository(AppModule.provideEvnoTiaApi(AppModule.provideRetrofit(client), provider), session)
        runBlocking {
            val game = repository.getGameWithRoutes("g-1")!!
            assertEquals("Free Fire", game.name)
            assertEquals("10.10.0.0/16", game.gameRoute!!.single().ipCidr)
            // An unknown game id gives null instead of throwing.
            assertNull(repository.getGameWithRoutes("nao-existe"))
            assertEquals(listOf("g-1"), repository.getUserActiveGames().map { it.uuid })

            // A successful save returns true, and the session's stability flag follows the saved
            // value.
            assertTrue(repository.updateFavMode(false))
            assertEquals(false, api.favModeOf("joao@evnotia.test"))
            assertFalse(session.stabilityFlow.first())

            api.stop()
            assertFalse(repository.updateFavMode(true))
            assertFalse("stability follows only a saved change", session.stabilityFlow.first())
        }
    }
}
