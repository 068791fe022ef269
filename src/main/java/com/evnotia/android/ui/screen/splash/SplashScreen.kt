/*
 * Shows a branded splash screen with a spinner, then routes to home or login once the view model's
 * login flag is known. The flag is collected as Compose state, and a keyed effect holds the screen
 * for a fixed delay before calling one of the two navigation callbacks. Navigation happens only
 * through those callbacks.
 */
package com.evnotia.android.ui.screen.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel

import com.evnotia.android.R
import com.evnotia.android.ui.theme.BackgroundDark
import com.evnotia.android.ui.theme.RajdhaniBold
import com.evnotia.android.ui.theme.TisaiHighlight
import com.evnotia.android.ui.theme.TisaiPrimary
import com.evnotia.android.ui.theme.TisaiPrimaryDark

import kotlinx.coroutines.delay

@Composable
fun SplashScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToHome: () -> Unit,
    viewModel: SplashViewModel = hiltViewModel()
) {
    // The flow carries only Boolean values, so null here means no value has arrived yet; it is not
    // a third login state.
    val isLoggedIn by viewModel.isLoggedIn.collectAsState(initial = null)

    // The effect restarts whenever isLoggedIn changes, which cancels any pending wait. For
    // example, if true arrives 300 ms after start, the first 1500 ms wait is dropped and a new one
    // begins, so home opens at about 1800 ms.
    LaunchedEffect(isLoggedIn) {
        delay(1500)
        when (isLoggedIn) {
            true -> onNavigateToHome()
            false -> onNavigateToLogin()
            // Nothing is called here; the effect runs again once a real value arrives.
            null -> { /* ainda carregando */ }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
            .background(
                Brush.verticalGradient(
                    colors = listOf(BackgroundDark, TisaiPrimaryDark)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(
                painter = painterResource(R.drawable.evnotia_logo_texto),
                contentDescription = "EvnoTia",
                modifier = Modifier.height(80.dp),
                contentScale = ContentScale.Inside
            )

            Spacer(Modifier.height(16.dp))

            Text(
                text = "DO NORTE PARA O GAME",
                color = TisaiHighlight,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily     = RajdhaniBold,
                letterSpacing = 2.sp
            )

            Spacer(Modifier.height(48.dp))

            // No progress value is given, so the spinner turns without end until navigation leaves
            // this screen.
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = TisaiPrimary,
                strokeWidth = 3.dp
            )
        }
    }
}
