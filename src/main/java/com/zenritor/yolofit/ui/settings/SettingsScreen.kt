package com.zenritor.yolofit.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenritor.yolofit.ui.common.YoloScreenScaffold

/**
 * The settings page reached from the home page: one row per settings screen, then sign out.
 */
@Composable
fun SettingsScreen(
    userName: String,
    onEditProfile: () -> Unit,
    onOpenDevices: () -> Unit,
    onOpenPreferences: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenAbout: () -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit
) {
    YoloScreenScaffold(
        title = "Settings",
        onBack = onBack
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            SettingsCard {
                SettingsRow(label = "Personal Info", value = userName, onClick = onEditProfile)
                SettingsDivider()
                SettingsRow(label = "Devices", onClick = onOpenDevices)
            }
            SettingsCard {
                SettingsRow(label = "Preferences", onClick = onOpenPreferences)
                SettingsDivider()
                SettingsRow(label = "Privacy", onClick = onOpenPrivacy)
                SettingsDivider()
                SettingsRow(label = "Account", onClick = onOpenAccount)
                SettingsDivider()
                SettingsRow(label = "About YoloFit", onClick = onOpenAbout)
            }
            TextButton(
                onClick = onSignOut,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(Color.White, RoundedCornerShape(16.dp))
            ) {
                Text("Sign Out", color = Color(0xFFFF3B30))
            }
        }
    }
}

@Composable
internal fun SettingsCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = Color.White, shape = RoundedCornerShape(16.dp))
    ) {
        content()
    }
}

@Composable
internal fun SettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        thickness = 0.8.dp,
        color = Color(0xFFEDEDF2)
    )
}

@Composable
internal fun SettingsRow(label: String, value: String = "", onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label)
        Spacer(Modifier.weight(1f))
        Text(value, color = Color(0xFF8E8E93))
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color(0xFF8E8E93))
    }
}
