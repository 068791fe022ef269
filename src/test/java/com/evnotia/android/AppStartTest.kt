/*
 * Launches the app fresh and expects the splash text within one second and a node naming the app.
 * It then waits for the login form's Senha, Email and Google-button labels.
 */
package com.evnotia.android

import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTest() {

    @Test
    fun startShowsSplashThenLoginWithoutStoredSession() {
        val screen = launch()
        screen.waitForText("DO NORTE PARA O GAME", timeoutMs = 1000)
        assertTrue(screen.nodes().any { it.config.toString().contains("EvnoTia") })
        screen.waitForText("Senha")
        assertTrue(screen.shows("Email"))
        assertTrue(screen.shows("ENTRAR COM GOOGLE"))
    }
}
