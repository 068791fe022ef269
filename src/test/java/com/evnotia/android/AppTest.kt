package com.evnotia.android

import androidx.datastore.preferences.core.edit
import com.evnotia.android.data.local.dataStore
import com.evnotia.stubs.ApiStub
import com.evnotia.stubs.RelayStub
import com.evnotia.stubs.ShadowGoBackend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
        // Cleared so Google sign-in finds no account unless a test sets one.
        System.clearProperty("evnotia.googleAccount")
        // Its state is read through the class, so it would outlive a test without this reset.
        ShadowGoBackend.reset()
    }

    @After
    fun stopStubs() {
        // Screens close first, so none is still running when its DataStore is cleared.
        screens.forEach { it.close() }
        runBlocking { RuntimeEnvironment.getApplication().dataStore.edit { it.clear() } }
        relays.stop()
        api.stop()
    }

    /** Restarts the API stand-in on a changed copy of its data (before the app is launched). */
    fun useApiData(change: (JsonObject) -> Unit) {
        // Always reads the untouched file, so a change never carries over to another test.
        val data = JsonParser.parseString(File("stubs/api-data.json").readText()).asJsonObject.also(change)
        val file = File.createTempFile("api-data", ".json").apply { writeText(data.toString()); deleteOnExit() }
        api.stop()
        api = ApiStub(file).start()
        // The new stub has its own base URL, so the property must be set again before launch.
        System.setProperty("evnotia.apiUrl", api.baseUrl)
    }

    fun launch(): AppScreen = AppScreen().also { screens += it }

    /**
     * Types the credentials into the login screen and waits for Home (its connect button) and for
     * the login screen's fade-out to end, so that Home's fields are the only ones left.
     */
    fun loginAs(email: String, password: String): AppScreen = launch().apply {
        waitForText("Email")
        // On the login screen field 0 is the email and field 1 the password.
        type(0, email)
        type(1, password)
        click("ENTRAR")
        waitForText("CONECTAR")
        waitFor("the login screen to leave") { !shows("Senha") }
    }
}
