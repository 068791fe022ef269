/*
 * Renders the main screen of a VPN client by collecting six state flows from HomeViewModel and
 * drawing them as a status bar, a connect/disconnect button, an optional subscription warning,
 * traffic stats, error text, a game picker and a user bar with logout. The screen keeps no state
 * of its own beyond the VPN permission launcher, and every user action goes back as a call on the
 * view model: connect, disconnect, toggleGame, updateSearch, logout, downloadUpdate or
 * dismissUpdate. Connecting must go through VpnService.prepare first, so the system consent
 * activity runs before model.connect whenever the app is not yet approved. Admin users get a
 * compact horizontal game strip plus a system log, and other users get a three-column grid, but
 * both read the same filtered list and search query from the model.
 */
package com.evnotia.android.ui.screen.main

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.evnotia.android.R
import com.evnotia.android.data.remote.model.SisGame
import com.evnotia.android.service.VpnState
import com.evnotia.android.ui.screen.common.UpdateDialog
import com.evnotia.android.ui.theme.BackgroundDark
import com.evnotia.android.ui.theme.CardBackground
import com.evnotia.android.ui.theme.RajdhaniBold
import com.evnotia.android.ui.theme.StatDownload
import com.evnotia.android.ui.theme.StatUpload
import com.evnotia.android.ui.theme.StatusConnected
import com.evnotia.android.ui.theme.StatusError
import com.evnotia.android.ui.theme.StatusErrorHover
import com.evnotia.android.ui.theme.TextOnPrimary
import com.evnotia.android.ui.theme.TextPrimary
import com.evnotia.android.ui.theme.TextSecondary
import com.evnotia.android.ui.theme.TisaiHighlight
import com.evnotia.android.ui.theme.TisaiPrimary
import com.evnotia.android.ui.theme.TisaiPrimaryDark
import com.evnotia.android.ui.theme.TisaiPrimaryHover

/**
 * Top-level screen that owns nothing but the permission launcher. The logout button calls
 * model.logout() before onLogout(), so the model sees the logout before the caller reacts to it,
 * for example by navigating away.
 */
@Composable
fun HomeScreen(
    onLogout: () -> Unit,
    model: HomeViewModel = hiltViewModel()
) {
    // collectAsState turns each flow into Compose State, so every emission recomposes only the
    // parts of this function that read that value. The model comes from hiltViewModel and is
    // scoped to the current ViewModelStoreOwner, not to a single composition.
    val state by model.uiState.collectAsState()
    val vpnState by model.vpnState.collectAsState()
    val rxBytes by model.rxBytes.collectAsState()
    val txBytes by model.txBytes.collectAsState()
    val latencyMs by model.latencyMs.collectAsState()
    val updateState by model.updateState.collectAsState()
    // The context is captured once per composition and passed to connect, disconnect and
    // downloadUpdate, and it is also used to start the checkout activity.
    val context = LocalContext.current

    // Show update dialog when available
    if (updateState.available) {
        // The dialog stays composed for as long as updateState.available is true, so dismissing it
        // only hides it if dismissUpdate changes that flag.
        UpdateDialog(
            updateState = updateState,
            onUpdate = { model.downloadUpdate(context) },
            onDismiss = { model.dismissUpdate() }
        )
    }

    // The launcher is registered through remember, so it survives recomposition. Only RESULT_OK,
    // meaning the user accepted the system VPN dialog, leads to connect. Any other result code,
    // such as the user declining, leaves the model untouched.
    val vpnLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            model.connect(context)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .windowInsetsPadding(WindowInsets.systemBars)
    ) {
        // ═══════════════════════════════════════════════════
        // TOP BAR: Logo + Version + Status indicator
        // ═══════════════════════════════════════════════════
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(TisaiPrimaryDark, TisaiPrimaryHover)
                    )
                )
                .padding(horizontal = 20.dp)
        ) {
            // Logo at the left
            Image(
                painter = painterResource(R.drawable.evnotia_logo_texto),
                contentDescription = "EvnoTia",
                modifier = Modifier
                    .height(40.dp)
                    .align(Alignment.CenterStart),
                contentScale = ContentScale.Inside
            )

            // Status + version at the right
            Column(
                modifier = Modifier.align(Alignment.CenterEnd),
                horizontalAlignment = Alignment.End
            ) {
                // The version label is fixed text in the layout and is not read from build
                // configuration.
                Text(
                    text = "v2.6 Cupuaçu",
                    color = TextSecondary.copy(alpha = 0.7f),
                    fontSize = 11.sp
                )
                // CONNECTED, CONNECTING and ERROR each get their own label, and every other
                // VpnState value falls through to the ready-to-connect label.
                val statusText = when (vpnState) {
                    VpnState.CONNECTED -> "Conectado"
                    VpnState.CONNECTING -> "Conectando..."
                    VpnState.ERROR -> "Erro"
                    else -> "Pronto para conectar"
                }
                // Only ERROR switches to the error color. CONNECTED, CONNECTING and every other
                // state are drawn in StatusConnected.
                val statusColor = when (vpnState) {
                    VpnState.CONNECTED -> StatusConnected
                    VpnState.ERROR -> StatusError
                    else -> StatusConnected
                }
                Text(
                    text = statusText,
                    color = statusColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // ═══════════════════════════════════════════════════
        // MAIN CONTENT
        // ═══════════════════════════════════════════════════
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // BIG CONNECT BUTTON
            val optimizedCount = state.games.count { it.isOptimized }
            // The optimizedCount passed here counts isOptimized over the full state.games, not
            // over the filtered list, so a search query does not change it. For example, 5 games
            // with 2 optimized shows "2 jogo(s)" once connected.
            ConnectButton(
                state = vpnState,
                isConnecting = state.isConnecting,
                isSearchingRelay = state.isSearchingRelay,
                selectedRelayName = state.selectedRelay?.name,
                optimizedCount = optimizedCount,
                onConnect = {
                    val intent = VpnService.prepare(context)
                    if (intent != null) {
                        // VpnService.prepare returns an Intent when this app does not yet hold VPN
                        // consent. Launching it shows the system dialog, and the launcher callback
                        // above connects only on RESULT_OK.
                        vpnLauncher.launch(intent)
                    } else {
                        // A null result from prepare means consent is already granted, so the
                        // model can connect right away without any dialog.
                        model.connect(context)
                    }
                },
                onDisconnect = { model.disconnect(context) }
            )

            // SUBSCRIPTION INACTIVE WARNING
            if (!state.isCheckingSubscription && !state.hasSubscription) {
                // The warning appears only after the subscription check has finished and found no
                // subscription. While isCheckingSubscription is true it stays hidden. The card
                // does not disable the connect button, whose enabled state depends only on
                // isConnecting and isSearchingRelay.
                Card(
                    colors = CardDefaults.cardColors(containerColor = StatusError),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(2.dp, StatusErrorHover)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            text = "ASSINATURA INATIVA",
                            color = TextOnPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = RajdhaniBold
                        )
                        Text(
                            text = "Você precisa de uma assinatura ativa para conectar ao EvnoTia.",
                            color = TextOnPrimary.copy(alpha = 0.9f),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                        // The button opens the subscription page in whichever app handles an
                        // ACTION_VIEW intent for that URI.
                        Button(
                            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-portal.example/checkout"))) },
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = TisaiPrimary)
                        ) {
                            Text("ASSINAR AGORA", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        }
                    }
                }
            }

            // STATS (visible only when connected)
            if (vpnState == VpnState.CONNECTED) {
                // Stats are composed only while vpnState is CONNECTED, so the byte counters and
                // ping disappear as soon as the state changes. rxBytes is shown as download and
                // txBytes as upload.
                StatsRow(rxBytes = rxBytes, txBytes = txBytes, latencyMs = latencyMs)
            }

            // ERROR MESSAGE (between connect button and games)
            state.errorMessage?.let { error ->
                Text(
                    text = error,
                    color = StatusError,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Both branches call model.getFilteredGames() during composition, so the filtering
            // runs again on every recomposition of HomeScreen, including ones caused by byte
            // counter updates.
            if (state.isAdmin) {
                // ADMIN: Top bar with games list (scroll horizontal)
                AdminGamesBar(
                    games = model.getFilteredGames(),
                    searchQuery = state.searchQuery,
                    onSearchChange = model::updateSearch,
                    onToggleGame = model::toggleGame
                )

                // weight(1f) gives the log card the rest of the column height. This bounded height
                // is what lets the LazyColumn inside use fillMaxSize, because a lazy list needs a
                // finite height constraint.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    colors = CardDefaults.cardColors(containerColor = CardBackground),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(2.dp, TisaiPrimary)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "LOG DO SISTEMA",
                            color = TisaiHighlight,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = RajdhaniBold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(BackgroundDark, RoundedCornerShape(6.dp))
                                .padding(8.dp)
                        ) {
                            // Each log string becomes one monospace row, in the order of
                            // state.logs. No key is given, so rows are identified by position.
                            items(state.logs) { log ->
                                Text(
                                    text = log,
                                    color = StatusConnected,
                                    fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                    }
                }
            } else {
                // USER: Games grid
                GamesSection(
                    games = model.getFilteredGames(),
                    searchQuery = state.searchQuery,
                    onSearchChange = model::updateSearch,
                    onToggleGame = model::toggleGame,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // ═══════════════════════════════════════════════════
        // BOTTOM BAR: User identification + Logout
        // ═══════════════════════════════════════════════════
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(CardBackground)
                .padding(horizontal = 20.dp)
        ) {
            // Left: User icon + name
            Row(
                modifier = Modifier.align(Alignment.CenterStart),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 30dp circular avatar that holds the user's initial.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(TisaiPrimaryHover),
                    contentAlignment = Alignment.Center
                ) {
                    // Char.uppercase() returns a String, so a letter whose uppercase form is
                    // longer still displays fully, for example 'ß' becomes "SS". An empty userName
                    // shows "U" instead, which avoids calling first() on an empty string.
                    Text(
                        text = if (state.userName.isEmpty()) "U" else state.userName.first().uppercase(),
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The full name is shown next to the avatar. When the name is empty, only the "U"
                // avatar is visible.
                Text(
                    text = state.userName,
                    color = TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Right: Logout button
            IconButton(
                onClick = { model.logout(); onLogout() },
                modifier = Modifier.align(Alignment.CenterEnd)
            ) {
                Icon(
                    imageVector = Icons.Default.Logout,
                    contentDescription = "Sair",
                    tint = TextSecondary
                )
            }
        }
    }
}

/**
 * The admin game picker is a search field above a horizontal strip of small cards. It uses the
 * same search and toggle callbacks as GamesSection, so both views change the same model state.
 */
@Composable
private fun AdminGamesBar(
    games: List<SisGame>,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    onToggleGame: (SisGame) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The fixed 40dp height and 12sp text keep the field compact above the strip. Each
        // keystroke goes straight to onSearchChange, and the field shows whatever searchQuery the
        // caller passes back.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            textStyle = TextStyle(fontSize = 12.sp),
            placeholder = { Text("Buscar jogo...", fontSize = 12.sp, color = TextSecondary) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = TextSecondary) },
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedContainerColor = CardBackground,
                unfocusedContainerColor = CardBackground,
                focusedBorderColor = TisaiPrimary,
                unfocusedBorderColor = TisaiPrimary.copy(alpha = 0.3f),
                cursorColor = TisaiHighlight
            )
        )

        LazyRow(
            contentPadding = PaddingValues(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items have no key, so they are identified by position. The selected look comes from
            // game.isOptimized, so a tap shows as selected only after the model emits an updated
            // list.
            items(games) { game ->
                GameCardSmall(
                    game = game,
                    isSelected = game.isOptimized,
                    onClick = { onToggleGame(game) }
                )
            }
        }
    }
}

/**
 * A 72dp-wide card for the horizontal strip. When selected, it gets a tinted fill and a 2dp
 * highlight border; otherwise it gets a dark fill and a faint 1dp border.
 */
@Composable
internal fun GameCardSmall(
    game: SisGame,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .width(72.dp)
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) TisaiPrimary.copy(alpha = 0.15f) else BackgroundDark
        ),
        shape = RoundedCornerShape(6.dp),
        border = if (isSelected) BorderStroke(2.dp, TisaiHighlight) else BorderStroke(1.dp, TisaiPrimary.copy(alpha = 0.3f))
    ) {
        Column(
            modifier = Modifier.padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // One painter is loaded and reused as the placeholder while the image loads, as the
            // error image when loading fails, and as the fallback when the model is null.
            val gameDefaultPainter = painterResource(R.drawable.game_default)
            // takeIf turns a blank or empty URL into null, and Coil then shows the fallback
            // without making any request. For example, a gameLogoUrl of "  " shows game_default
            // immediately.
            AsyncImage(
                model = game.gameLogoUrl?.takeIf { it.isNotBlank() },
                contentDescription = game.name,
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(4.dp)),
                placeholder = gameDefaultPainter,
                error = gameDefaultPainter,
                fallback = gameDefaultPainter
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Names are limited to one line at 9sp inside the narrow card. Text clips by default,
            // so longer names are cut off at the card edge.
            Text(
                text = game.name,
                color = if (isSelected) TisaiHighlight else TextPrimary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

/**
 * The grid version of the game card fills its cell width and uses the same selection colors and
 * borders as GameCardSmall, but with a larger image and room for two lines of name.
 */
@Composable
internal fun GameCard(
    game: SisGame,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) TisaiPrimary.copy(alpha = 0.15f) else BackgroundDark
        ),
        shape = RoundedCornerShape(8.dp),
        border = if (isSelected) BorderStroke(2.dp, TisaiHighlight) else BorderStroke(1.dp, TisaiPrimary.copy(alpha = 0.3f))
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Usa SEMPRE game_default quando não há logo
            val gameDefaultPainter = painterResource(R.drawable.game_default)
            // The blank-to-null mapping and the shared painter work exactly as in GameCardSmall,
            // so an empty URL shows the default drawable.
            AsyncImage(
                model = game.gameLogoUrl?.takeIf { it.isNotBlank() },
                contentDescription = game.name,
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(4.dp)),
                placeholder = gameDefaultPainter,
                error = gameDefaultPainter,
                fallback = gameDefaultPainter
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Up to two lines at 11sp, after which the name is clipped.
            Text(
                text = game.name,
                color = if (isSelected) TisaiHighlight else TextPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }
    }
}

/**
 * Picks a unit by comparing against powers of 1024. For example, 1536 becomes "1.5 KB" and
 * 5,000,000 becomes "4.8 MB". format uses the default locale, so the decimal separator can be a
 * comma, as in "1,5 KB". A negative value falls into the first branch.
 */
private fun formatBytes(bytes: Long): String = when {
    // Values under 1024 are printed as whole bytes with no decimals.
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in Int, so the constant is computed
    // without overflow before it is compared with the Long value.
    bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
}

/**
 * A card with a header, a search field, and either a game grid or a status message. The modifier
 * supplied by the caller carries the weight that bounds the grid's height.
 */
@Composable
private fun GamesSection(
    games: List<SisGame>,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    onToggleGame: (SisGame) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(2.dp, TisaiPrimary)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "SELECIONE O JOGO",
                color = TisaiHighlight,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = RajdhaniBold
            )
            Spacer(modifier = Modifier.height(10.dp))
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                placeholder = { Text("Buscar jogo...", fontSize = 13.sp, color = TextSecondary) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = TextSecondary) },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    focusedContainerColor = BackgroundDark,
                    unfocusedContainerColor = BackgroundDark,
                    focusedBorderColor = TisaiPrimary,
                    unfocusedBorderColor = TisaiPrimary.copy(alpha = 0.3f),
                    cursorColor = TisaiHighlight
                )
            )
            Spacer(modifier = Modifier.height(10.dp))
            // There are three outcomes: a non-empty list shows the grid, an empty list with a
            // query shows "not found", and an empty list with an empty query shows the loading
            // text. A query made only of spaces counts as non-empty.
            if (games.isNotEmpty()) {
                // Grid de 3 colunas
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The grid uses fillMaxSize, which relies on the bounded height given by
                    // weight(1f) in HomeScreen. Items have no key, so cells are matched by
                    // position.
                    items(games) { game ->
                        GameCard(
                            game = game,
                            isSelected = game.isOptimized,
                            onClick = { onToggleGame(game) }
                        )
                    }
                }
            } else if (searchQuery.isNotEmpty()) {
                Text(
                    text = "Nenhum jogo encontrado",
                    color = TextSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 16.dp)
                )
            } else {
                Text(
                    text = "Carregando jogos...",
                    color = TextSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 16.dp)
                )
            }
        }
    }
}

/**
 * A single button serves both actions. It calls onDisconnect only when the state is CONNECTED;
 * every other state, including ERROR and CONNECTING, calls onConnect. While isConnecting or
 * isSearchingRelay is true, the button is disabled and shows a spinner, whatever vpnState is.
 */
@Composable
private fun ConnectButton(
    state: VpnState,
    isConnecting: Boolean,
    isSearchingRelay: Boolean,
    selectedRelayName: String?,
    optimizedCount: Int,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit
) {
    // This value drives the click handler, the button color, the label and the info row below the
    // button.
    val isConnected = state == VpnState.CONNECTED

    Button(
        onClick = if (isConnected) onDisconnect else onConnect,
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp),
        enabled = !isConnecting && !isSearchingRelay,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isConnected) StatusError else TisaiPrimary,
            disabledContainerColor = TisaiPrimaryHover
        )
    ) {
        // If both flags are true, the relay-search label wins over the connecting label.
        if (isConnecting || isSearchingRelay) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = TextPrimary,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = if (isSearchingRelay) "BUSCANDO SERVIDOR..." else "CONECTANDO...",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = TextOnPrimary
            )
        } else {
            Icon(
                imageVector = Icons.Default.PowerSettingsNew,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = TextOnPrimary
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = if (isConnected) "DESCONECTAR" else "CONECTAR",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = TextOnPrimary
            )
        }
    }

    // The info row is composed in the caller's Column, so it gets that column's 12dp spacing plus
    // its own 4dp top padding, and it exists only while connected.
    if (isConnected) {
        Row(
            modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "$optimizedCount jogo(s)",
                color = TisaiHighlight,
                fontSize = 11.sp
            )
            // The server name appears only when a relay has been selected. A null name leaves only
            // the game count in the row.
            selectedRelayName?.let { name ->
                Text(
                    text = "Servidor: $name",
                    color = StatusConnected,
                    fontSize = 11.sp
                )
            }
        }
    }
}

/**
 * Shows upload, download and ping as three evenly spaced columns. The byte values are formatted by
 * formatBytes.
 */
@Composable
private fun StatsRow(
    rxBytes: Long,
    txBytes: Long,
    latencyMs: Int?
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(2.dp, TisaiPrimary)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = "Upload", color = TextSecondary, fontSize = 11.sp)
                Spacer(modifier = Modifier.height(4.dp))
                // The upload column reads txBytes and the download column below reads rxBytes, so
                // swapping the arguments would swap the labels.
                Text(text = formatBytes(txBytes), color = StatUpload, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = "Download", color = TextSecondary, fontSize = 11.sp)
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = formatBytes(rxBytes), color = StatDownload, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = "Ping", color = TextSecondary, fontSize = 11.sp)
                Spacer(modifier = Modifier.height(4.dp))
                // A null latency shows an em dash instead of a number, and a value of 42 shows "42
                // ms".
                Text(
                    text = latencyMs?.let { "$it ms" } ?: "—",
                    color = StatusConnected,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
