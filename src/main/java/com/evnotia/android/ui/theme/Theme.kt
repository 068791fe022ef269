package com.evnotia.android.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.evnotia.android.R

// Colori dell'app
val BackgroundDark = Color(0xFF0D0D0D)      // #0D0D0D
/**
 * Several colors share a value (CardBackground with TisaiPrimaryDark, CardBackgroundLight with
 * TisaiPrimaryHover and StatDownload, TisaiPrimary with StatUpload), so changing one name does not
 * recolor its twins.
 */
val CardBackground = Color(0xFF022C43)      // #022C43
val CardBackgroundLight = Color(0xFF13618A) // #13618A
/**
 * Also used as outline in the color scheme, so borders follow this color.
 */
val TisaiPrimary = Color(0xFF3090A1)        // #3090A1 - Azzurro primario
val TisaiPrimaryHover = Color(0xFF13618A)   // #13618A
val TisaiPrimaryDark = Color(0xFF022C43)    // #022C43
/**
 * Shared by all headline styles and by secondary and onPrimaryContainer in the scheme.
 */
val TisaiHighlight = Color(0xFF60D1E6)      // #60D1E6
/**
 * Status colors are outside the color scheme except StatusError, so callers pick them by name.
 */
val StatusConnected = Color(0xFF64C864)     // #64C864
val StatusError = Color(0xFFFF6464)         // #FF6464
val StatusErrorHover = Color(0xFFFF4444)    // #FF4444
val StatusWarning = Color(0xFFFFB84D)       // #FFB84D
/**
 * Same value as TextOnPrimary; they are kept separate so text on primary can change on its own.
 */
val TextPrimary = Color(0xFFF9F9F9)         // #F9F9F9
val TextSecondary = Color(0xFFB4B4B4)       // #B4B4B4
val TextOnPrimary = Color(0xFFF9F9F9)       // #F9F9F9
val StatUpload = Color(0xFF3090A1)          // #3090A1 - Stesso Primary
val StatDownload = Color(0xFF13618A)        // #13618A

// Rajdhani Bold per i titoli
val RajdhaniBold = FontFamily(
    Font(R.font.rajdhani_bold, FontWeight.Bold)
)

// Font per body e label (FontFamily.Default su Android)
val InterFamily = FontFamily.Default

/**
 * Each style carries its own color, so text using these styles keeps that color even on a surface
 * whose "on" color differs; TextSecondary on CardBackgroundLight, for example, still renders grey.
 */
val EvnoTiaTypography = Typography(
    // Titoli principali: Rajdhani Bold 28px
    headlineLarge = TextStyle(
        fontFamily = RajdhaniBold,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        color = TisaiHighlight
    ),
    // Titoli sezione: Rajdhani Bold 22px
    headlineMedium = TextStyle(
        fontFamily = RajdhaniBold,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        color = TisaiHighlight
    ),
    // h3 titoli card: Rajdhani Bold 16px
    headlineSmall = TextStyle(
        fontFamily = RajdhaniBold,
        fontWeight = FontWeight.Bold,
        fontSize = 16.sp,
        color = TisaiHighlight
    ),
    // Titoli body: Inter 18px semibold
    titleLarge = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
        color = TextPrimary
    ),
    // Titoli card e badge: Inter 14px semibold
    titleMedium = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        color = TextPrimary
    ),
    // Badge: Inter 12px semibold
    titleSmall = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
        color = TextPrimary
    ),
    // Body principale: Inter 14px
    bodyLarge = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        color = TextPrimary
    ),
    // Body secondario: Inter 13px grigio
    bodyMedium = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        color = TextSecondary
    ),
    // Note: Inter 11px grigio
    bodySmall = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 11.sp,
        color = TextSecondary
    ),
    // Pulsanti: Inter 13px semibold
    labelLarge = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        color = TextPrimary
    ),
    // Hint/label sezioni: Inter 12px
    labelMedium = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        color = TextSecondary
    ),
    // Sub label: Inter 10px
    labelSmall = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 10.sp,
        color = TextSecondary
    )
)

// ColorScheme Material3
private val EvnoTiaColorScheme = darkColorScheme(
    primary = TisaiPrimary,
    onPrimary = TextOnPrimary,
    primaryContainer = TisaiPrimaryDark,
    onPrimaryContainer = TisaiHighlight,
    secondary = TisaiHighlight,
    onSecondary = BackgroundDark,
    secondaryContainer = CardBackgroundLight,
    onSecondaryContainer = TextPrimary,
    background = BackgroundDark,
    onBackground = TextPrimary,
    surface = CardBackground,
    onSurface = TextPrimary,
    surfaceVariant = CardBackgroundLight,
    onSurfaceVariant = TextSecondary,
    error = StatusError,
    onError = TextOnPrimary,
    outline = TisaiPrimary,
    outlineVariant = TisaiPrimaryHover
)

/**
 * Wrap screens in this so MaterialTheme.colorScheme and MaterialTheme.typography resolve to the
 * values above instead of the Material3 defaults.
 */
@Composable
fun EvnoTiaTheme(content: @Composable () -> Unit) {
    // The same color scheme and typography are passed on every call, so there is no light or
    // dynamic variant: the palette stays dark whatever the system setting.
    MaterialTheme(
        colorScheme = EvnoTiaColorScheme,
        typography = EvnoTiaTypography,
        content = content
    )
}
