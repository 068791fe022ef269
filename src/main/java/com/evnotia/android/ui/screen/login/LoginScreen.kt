/*
 * Renders the email-and-password login form over LoginViewModel's uiState and reports success to
 * the caller. The typed email and password live in local remembered state and reach the view model
 * only when a button is pressed; editing either field calls clearError. While isLoading is true,
 * the fields and both buttons are disabled and a spinner shows. A LaunchedEffect keyed on
 * isSuccess calls onLoginSuccess once success is seen.
 */
package com.evnotia.android.ui.screen.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel

import com.evnotia.android.R
import com.evnotia.android.ui.theme.BackgroundDark
import com.evnotia.android.ui.theme.RajdhaniBold
import com.evnotia.android.ui.theme.StatusError
import com.evnotia.android.ui.theme.TextOnPrimary
import com.evnotia.android.ui.theme.TextPrimary
import com.evnotia.android.ui.theme.TextSecondary
import com.evnotia.android.ui.theme.TisaiHighlight
import com.evnotia.android.ui.theme.TisaiPrimary
import com.evnotia.android.ui.theme.TisaiPrimaryDark

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    viewModel: LoginViewModel = hiltViewModel()
) {
    // collectAsState recomposes the screen on each new uiState, so isLoading, errorMessage and
    // isSuccess below reflect the latest emission.
    val state by viewModel.uiState.collectAsState()
    // Read here because loginWithGoogle takes a Context, and the click lambda cannot read a
    // composition local.
    val context = LocalContext.current
    // remember keeps the typed text across recompositions but not across configuration changes,
    // since this is not rememberSaveable.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Keyed on isSuccess, the effect reruns only when the flag changes, so onLoginSuccess fires
    // once per false-to-true change instead of on every recomposition. It also fires on first
    // composition if the state is already successful.
    LaunchedEffect(state.isSuccess) {
        if (state.isSuccess) onLoginSuccess()
    }

    // One color set shared by both fields; unfocused borders use the primary color at 30% alpha.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = TextPrimary,
        unfocusedTextColor = TextPrimary,
        focusedContainerColor = BackgroundDark,
        unfocusedContainerColor = BackgroundDark,
        focusedBorderColor = TisaiPrimary,
        unfocusedBorderColor = TisaiPrimary.copy(alpha = 0.3f),
        focusedLabelColor = TisaiHighlight,
        unfocusedLabelColor = TextSecondary,
        cursorColor = TisaiHighlight
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
            .background(Brush.verticalGradient(colors = listOf(BackgroundDark, TisaiPrimaryDark))),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ContentScale.Inside shrinks the logo to fit the 64dp height but never enlarges it.
            Image(
                painter = painterResource(R.drawable.evnotia_logo_texto),
                contentDescription = "EvnoTia",
                modifier = Modifier.height(64.dp),
                contentScale = ContentScale.Inside
            )
            Text(
                text = "ENTRAR",
                color = TisaiHighlight,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = RajdhaniBold,
                letterSpacing = 2.sp
            )
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; viewModel.clearError() },
                label = { Text("Email") },
                singleLine = true,
                enabled = !state.isLoading,
                shape = RoundedCornerShape(8.dp),
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; viewModel.clearError() },
                label = { Text("Senha") },
                singleLine = true,
                enabled = !state.isLoading,
                visualTransformation = PasswordVisualTransformation(),
                shape = RoundedCornerShape(8.dp),
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth()
            )
            // The error line appears only when errorMessage is non-null; clearing it removes the
            // row and its spacing.
            state.errorMessage?.let { error ->
                Text(
                    text = error,
                    color = StatusError,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            if (state.isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(32.dp), color = TisaiPrimary, strokeWidth = 3.dp)
            }
            // Adds 4dp on top of the column spacing, so the buttons sit 28dp below the item before
            // them (12 + 4 + 12).
            Spacer(Modifier.height(4.dp))
            Button(
                onClick = { viewModel.login(email, password) },
                enabled = !state.isLoading,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TisaiPrimary),
                modifier = Modifier.fillMaxWidth().height(50.dp)
            ) {
                Text("ENTRAR", color = TextOnPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            OutlinedButton(
                onClick = { viewModel.loginWithGoogle(context) },
                enabled = !state.isLoading,
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, TisaiHighlight),
                modifier = Modifier.fillMaxWidth().height(50.dp)
            ) {
                Text("ENTRAR COM GOOGLE", color = TisaiHighlight, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
