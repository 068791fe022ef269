package com.evnotia.android

import androidx.datastore.preferences.core.edit
import org.robolectric.RuntimeEnvironment
import com.evnotia.android.data.local.dataStore
import com.evnotia.stubs.ApiStub
import com.evnotia.stubs.RelayStub
import com.evnotia.stubs.ShadowGoBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the API and relay stand-ins for each test and points the app's settings at them and at
 * this machine; clears what a test leaves in the app's DataStore.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var api: ApiStub
    lateinit var relays: RelayStub
    private val screens = mutableListOf<AppScreen>()

    @Before
    fun startStubs() {
        api = ApiStub().start()
        relays = RelayStub().start()
        System.setProperty("evnotia.apiUrl", api.baseUrl)
        System.setProperty("evnotia.pingHost", "127.0.0.1")
        System.setProperty("evnotia.baselineHost", "127.0.0.1")
        System.clearProperty("evnotia.googleAccount")
        ShadowGoBackend.reset()
    }

    @After
    fun stopStubs() {
        screens.forEach { it.close() }
        runBlocking { RuntimeEnvironment.getApplication().dataStore.edit { it.clear() } }
        relays.stop()
        api.stop()
    }

    fun launch(): AppScreen = AppScreen().also { screens += it }

    /** Types the credentials into the login screen and waits for Home. */
    fun loginAs(email: String, password: String): AppScreen = launch().apply {
        waitForText("Email")
        type(0, email)
        type(1, password)
        click("ENTRAR")
        waitForText("SELECIONE O JOGO")
    }
}
