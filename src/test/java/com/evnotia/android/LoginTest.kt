package com.evnotia.android

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun emailLoginReachesHomeWithFirstNameAndGames() {
        val screen = loginAs("joao@evnotia.test", "senha123")
        screen.waitForText("Free Fire")
        assertTrue(screen.shows("João"))
        assertTrue(screen.shows("Mobile Legends"))
        assertTrue(screen.shows("Call of Duty Mobile"))
        assertFalse(screen.shows("Valorant"))
    }
}
