/*
 * Builds the app's standard screen frame: a Material 3 Scaffold whose centred top bar shares the
 * grey page background. The string-title overload wraps the title in YoloTitleText and delegates
 * to the composable-title overload, which chooses the navigation icon and passes everything to
 * YoloBar. YoloTopBar uses YoloBar on its own when a screen needs only the bar, and
 * BackNavigationIcon supplies the arrow for both.
 */
package com.zenritor.yolofit.ui.common

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// The grouped-list background the screens draw their white cards on.
private val ScreenBackground = Color(0xFFF2F2F7)
/**
 * Shared by the title, the navigation icon and the action icons, so the whole bar uses one text
 * colour.
 */
private val BarText = Color(0xFF1A1A1A)

/**
 * Screen frame with a centred title bar. The back arrow is shown for onBack unless a
 * navigationIcon replaces it; with neither, the bar has no navigation icon.
 */
@Composable
fun YoloScreenScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit
) {
    YoloScreenScaffold(
        title = { YoloTitleText(title) },
        onBack = onBack,
        navigationIcon = navigationIcon,
        actions = actions,
        content = content
    )
}

@Composable
fun YoloScreenScaffold(
    title: @Composable () -> Unit,
    onBack: (() -> Unit)? = null,
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit
) {
    Scaffold(
        containerColor = ScreenBackground,
        topBar = {
            YoloBar(
                title = title,
                navigationIcon = {
                    when {
                        // An explicit navigationIcon wins over onBack, so passing both never shows
                        // the default arrow; with neither, the when matches nothing and the slot
                        // stays empty.
                        navigationIcon != null -> navigationIcon()
                        onBack != null -> BackNavigationIcon(onBack)
                    }
                },
                actions = actions
            )
        },
        content = content
    )
}

/**
 * Only the bar, with no Scaffold around it, and the back arrow is always shown.
 */
@Composable
fun YoloTopBar(title: String, onBack: () -> Unit) {
    YoloBar(
        title = { YoloTitleText(title) },
        navigationIcon = { BackNavigationIcon(onBack) },
        actions = {}
    )
}

/**
 * In a title bar the button keeps its usual inset. Outside one (inTopBar = false) it is shifted by
 * the button's inner padding, so the arrow lines up with the content below it.
 */
@Composable
fun BackNavigationIcon(onClick: () -> Unit, inTopBar: Boolean = true) {
    // offset moves where the button is drawn without changing its size or the space it takes in
    // the layout, so neighbouring content does not move.
    IconButton(
        onClick = onClick,
        modifier = if (inTopBar) Modifier else Modifier.offset(x = (-12).dp)
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = BarText)
    }
}

/**
 * Every slot is tinted BarText and the bar is filled with the page grey, so it reads as part of
 * the page rather than as a separate band.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun YoloBar(
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit
) {
    CenterAlignedTopAppBar(
        title = title,
        navigationIcon = navigationIcon,
        actions = actions,
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = ScreenBackground,
            titleContentColor = BarText,
            navigationIconContentColor = BarText,
            actionIconContentColor = BarText
        )
    )
}

@Composable
private fun YoloTitleText(title: String) {
    // Titles stay on one line; a long title ends in an ellipsis instead of wrapping and making the
    // bar taller.
    Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
