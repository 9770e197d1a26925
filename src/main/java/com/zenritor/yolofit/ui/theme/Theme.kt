/*
 * Chooses a Material 3 color scheme from the dark flag and the dynamic-color flag and applies it,
 * with the shared Typography, around the given content. Dynamic schemes come from the device on
 * API level S and above; otherwise one of two fixed schemes built from the palette in Color.kt is
 * used.
 */
package com.zenritor.yolofit.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Uses PrimaryText as background and surface, leaving the on-colors at their library defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AccentPurple,
    onPrimary = SurfaceLight,
    secondary = SecondaryIcon,
    tertiary = AccentPurple,
    background = PrimaryText,
    surface = PrimaryText
)

private val LightColorScheme = lightColorScheme(
    primary = AccentPurple,
    onPrimary = SurfaceLight,
    secondary = SecondaryIcon,
    tertiary = AccentPurple,
    background = SurfaceLight,
    onBackground = PrimaryText,
    surface = SurfaceLight,
    onSurface = PrimaryText
)

@Composable
fun YoloFitTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false, // 默认禁用动态取色
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // With dynamicColor false, the default, this branch is skipped even on newer devices;
        // below API S the flag is ignored and the fixed schemes apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
