/*
 * Builds the app's navigation host over three screens, starting at splash. Splash goes to login or
 * home, login goes to home, and logout from home goes back to login. Each move removes the screen
 * it leaves from the back stack, so back never returns to it.
 */
package com.evnotia.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.evnotia.android.ui.screen.login.LoginScreen
import com.evnotia.android.ui.screen.main.HomeScreen
import com.evnotia.android.ui.screen.splash.SplashScreen

@Composable
fun EvnoTiaNavGraph(navController: NavHostController) {
    NavHost(
        navController = navController,
        startDestination = Screen.Splash.route,
    ) {
        composable(Screen.Splash.route) {
            SplashScreen(
                onNavigateToLogin = {
                    navController.navigate(Screen.Login.route) {
                        // Inclusive pop removes splash itself, so after either move the back stack
                        // holds only the new screen.
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                },
                onNavigateToHome = {
                    navController.navigate(Screen.Home.route) {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                },
            )
        }

        composable(Screen.Login.route) {
            LoginScreen(
                onLoginSuccess = {
                    navController.navigate(Screen.Home.route) {
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                },
            )
        }

        composable(Screen.Home.route) {
            HomeScreen(
                onLogout = {
                    navController.navigate(Screen.Login.route) {
                        // Popping home inclusively leaves login alone on the stack after logout.
                        popUpTo(Screen.Home.route) { inclusive = true }
                    }
                },
            )
        }
    }
}
