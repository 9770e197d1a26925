/*
 * Lays out the settings page as a scrolling column: two grouped cards of navigation rows, with a
 * full-width sign-out button below them. It holds no state; each row and the button only call the
 * callback passed in, so the caller decides where they lead. userName is the only value shown, on
 * the Personal Info row.
 */
package com.zenritor.yolofit.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
    // The scaffold's padding is applied before the scroll so content stays clear of the bar, and
    // the inner padding after it so the margins scroll with the rows.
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
            SettingsGroupCard {
                SettingGroupRow(label = "Personal Info", value = userName, onClick = onEditProfile)
                GroupDivider()
                // Rows without a value pass an empty string, and a divider goes only between rows,
                // never after the last one.
                SettingGroupRow(label = "Devices", value = "", onClick = onOpenDevices)
            }
            SettingsGroupCard {
                SettingGroupRow(label = "Preferences", value = "", onClick = onOpenPreferences)
                GroupDivider()
                SettingGroupRow(label = "Privacy", value = "", onClick = onOpenPrivacy)
                GroupDivider()
                SettingGroupRow(label = "Account", value = "", onClick = onOpenAccount)
                GroupDivider()
                SettingGroupRow(label = "About YoloFit", value = "", onClick = onOpenAbout)
            }
            // The background comes after the size modifiers, so the white rounded fill covers the
            // full 48 dp row. The button sits at the end of a scrolling column, which is why tests
            // scroll to it before clicking.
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
