/*
 * Fixed route strings naming the three destinations the navigation graph uses.
 */
package com.evnotia.android.ui.navigation

sealed class Screen(val route: String) {
    data object Splash : Screen("splash")
    data object Login : Screen("login")
    data object Home : Screen("home")
}
