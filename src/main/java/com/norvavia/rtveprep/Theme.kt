/*
 * Turns the model's theme string into a light or dark Material colour scheme and publishes the
 * dark flag through a static composition local. Brand colours are plain constants. The text and
 * accent colours are composable getters that read that local. They resolve correctly only inside
 * PrepTheme's content and fall back to the light values anywhere else.
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/**
 * A static local makes a change recompose the whole provided subtree rather than tracking each
 * reader; the default false means light outside PrepTheme.
 */
private val LocalDark = staticCompositionLocalOf { false }

private val lightScheme = lightColorScheme(
    primary = Color(0xFF1F4E8C), onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E3FF), onPrimaryContainer = Color(0xFF001B3D),
    secondaryContainer = Color(0xFFFFE8B0), onSecondaryContainer = Color(0xFF2A1F00),
    tertiaryContainer = Color(0xFFE4E8EE), onTertiaryContainer = Color(0xFF1B1F24),
    background = Color(0xFFF8F9FB), surface = Color(0xFFF8F9FB),
)

private val darkScheme = darkColorScheme(
    primary = Color(0xFFA9C7FF), onPrimary = Color(0xFF003063),
    primaryContainer = Color(0xFF1F4E8C), onPrimaryContainer = Color(0xFFD6E3FF),
    secondaryContainer = Color(0xFF4D3F12), onSecondaryContainer = Color(0xFFFFE8B0),
    tertiaryContainer = Color(0xFF2E333B), onTertiaryContainer = Color(0xFFE4E8EE),
    background = Color(0xFF111418), surface = Color(0xFF111418),
)

/** The app's Material theme; [theme] is the model's choice: "system", "light" or "dark". */
@Composable
fun PrepTheme(theme: String, content: @Composable () -> Unit) {
    // Any string other than "dark" or "light", including "system" or an unknown value, follows the
    // device's dark setting.
    val dark = when (theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    CompositionLocalProvider(LocalDark provides dark) {
        MaterialTheme(colorScheme = if (dark) darkScheme else lightScheme, content = content)
    }
}

// Fixed colours of the dark topic cards; Muted also serves on the light background, so it sits
// between the two (about 3.5:1 on each).
val Graphite = Color(0xFF2B2F36)
val White = Color(0xFFFFFFFF)
val SoftGold = Color(0xFFE8C26A)
val Muted = Color(0xFF7E8795)
val Gold = Color(0xFFC99A2E)

// Text and accent colours that follow the theme, so they stay readable on its background.
private fun themed(dark: Boolean, light: Long, night: Long) = Color(if (dark) night else light)
/**
 * Marked ReadOnlyComposable because the getter only reads LocalDark and emits no UI.
 */
val Ink: Color @Composable @ReadOnlyComposable get() = themed(LocalDark.current, 0xFF1B1F24, 0xFFECEFF3)
val Ink2: Color @Composable @ReadOnlyComposable get() = themed(LocalDark.current, 0xFF4A5260, 0xFFB8C0CC)
val InkRead: Color @Composable @ReadOnlyComposable get() = themed(LocalDark.current, 0xFF222831, 0xFFE3E6EA)
val Red: Color @Composable @ReadOnlyComposable get() = themed(LocalDark.current, 0xFFB3261E, 0xFFF2B8B5)
val Brand2: Color @Composable @ReadOnlyComposable get() = themed(LocalDark.current, 0xFF1F5FA8, 0xFF9CC3F5)

val Mono: FontFamily = FontFamily.Monospace
