/*
 * Builds a settings page where the user picks a language, a weight unit and a height unit, each
 * from its own bottom sheet, and sends the whole set to AuthViewModel.updatePreferences.
 * PreferencesScreen seeds three local states from the current user profile and shows them as rows
 * in one rounded card. Tapping a row opens the matching sheet. Picking an option closes the sheet,
 * writes the local state, then calls save, which sends all three current values together and
 * reports the outcome in a toast. The card, divider and row composables are internal, so other
 * settings pages can reuse the same grouped look.
 */
package com.zenritor.yolofit.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenritor.yolofit.ui.auth.AuthViewModel
import com.zenritor.yolofit.ui.common.YoloScreenScaffold

/**
 * Pairs the code that is stored and sent to the view model with the text shown on the sheet's
 * button.
 */
private data class LanguageOption(val code: String, val label: String)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PreferencesScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    /**
     * The profile is read from the current ui state on each composition. When it is null, every
     * setting falls back to the default given below.
     */
    val userProfile = authViewModel.uiState.value.userProfile
    val languageOptions = remember {
        listOf(
            LanguageOption("en", "English")
        )
    }
    /**
     * Keyed on the profile's language, so a new value from the view model replaces any local
     * choice; without the key, the first value would stick for the life of the screen. A null
     * language falls back to "zh" and, like any stored code, passes through normalizeLanguageCode.
     */
    val language = remember(userProfile?.language) {
        mutableStateOf(normalizeLanguageCode(userProfile?.language ?: "zh"))
    }
    /**
     * Keyed the same way as language; a null profile or unit shows "kg".
     */
    val weightUnit = remember(userProfile?.weightUnit) {
        mutableStateOf(userProfile?.weightUnit ?: "kg")
    }
    /**
     * Keyed on the profile's height unit; a null profile or unit shows "cm".
     */
    val heightUnit = remember(userProfile?.heightUnit) {
        mutableStateOf(userProfile?.heightUnit ?: "cm")
    }
    /**
     * A tap sets only one of these flags, and each sheet clears its own flag on dismiss or on a
     * choice.
     */
    val showLanguageSheet = remember { mutableStateOf(false) }
    val showWeightSheet = remember { mutableStateOf(false) }
    val showHeightSheet = remember { mutableStateOf(false) }

    YoloScreenScaffold(
        title = "Preferences",
        onBack = onBack
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            SectionTitle("General")
            SettingsGroupCard {
                SettingGroupRow(
                    label = "Language",
                    value = languageLabel(language.value),
                    onClick = { showLanguageSheet.value = true }
                )
                // Dividers go only between rows, so the last row has none below it.
                GroupDivider()
                SettingGroupRow(
                    label = "Weight Unit",
                    value = weightUnit.value,
                    onClick = { showWeightSheet.value = true }
                )
                GroupDivider()
                SettingGroupRow(
                    label = "Height Unit",
                    value = heightUnit.value,
                    onClick = { showHeightSheet.value = true }
                )
            }
        }
    }

    /**
     * The sheets sit outside the scaffold so they draw over the whole screen, and each stays in
     * composition only while its flag is true.
     */
    if (showLanguageSheet.value) {
        ModalBottomSheet(onDismissRequest = { showLanguageSheet.value = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Select Language")
                // Each choice closes the sheet first, then assigns the state before save, so the
                // new value, not the old one, is sent along with the two unchanged settings.
                languageOptions.forEach { option ->
                    TextButton(
                        onClick = {
                            showLanguageSheet.value = false
                            language.value = option.code
                            save(authViewModel, language, weightUnit, heightUnit, context)
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(option.label)
                    }
                }
            }
        }
    }

    if (showWeightSheet.value) {
        ModalBottomSheet(onDismissRequest = { showWeightSheet.value = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Select Weight Unit")
                // The option string is both the button text and the stored value; no existing
                // measurements are converted here.
                listOf("kg", "lb").forEach { option ->
                    TextButton(
                        onClick = {
                            showWeightSheet.value = false
                            weightUnit.value = option
                            save(authViewModel, language, weightUnit, heightUnit, context)
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(option)
                    }
                }
            }
        }
    }

    if (showHeightSheet.value) {
        ModalBottomSheet(onDismissRequest = { showHeightSheet.value = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Select Height Unit")
                // Same pattern as weight: the literal "cm" or "ft" is shown, stored and sent.
                listOf("cm", "ft").forEach { option ->
                    TextButton(
                        onClick = {
                            showHeightSheet.value = false
                            heightUnit.value = option
                            save(authViewModel, language, weightUnit, heightUnit, context)
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(option)
                    }
                }
            }
        }
    }
}

/**
 * Reads all three states at call time, so every update carries the full preference set. For
 * example, choosing "lb" while language is "en" and height is "cm" sends en, lb and cm.
 */
private fun save(
    authViewModel: AuthViewModel,
    language: MutableState<String>,
    weightUnit: MutableState<String>,
    heightUnit: MutableState<String>,
    context: Context
) {
    // The callback's Result chooses the toast text. A failure shows "Save failed: " plus the
    // exception message, which prints as "null" when the exception has none. A success shows
    // "Saved". The toast uses the context captured during composition.
    authViewModel.updatePreferences(
        language = language.value,
        weightUnit = weightUnit.value,
        heightUnit = heightUnit.value
    ) { result ->
        Toast.makeText(
            context,
            result.exceptionOrNull()?.let { "Save failed: ${it.message}" } ?: "Saved",
            Toast.LENGTH_SHORT
        ).show()
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        color = Color(0xFF8E8E93)
    )
}

@Composable
internal fun SettingsGroupCard(content: @Composable () -> Unit) {
    // Stacks the content in a full-width white column with 16 dp rounded corners. It adds no
    // padding, so rows supply their own.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = Color.White, shape = RoundedCornerShape(16.dp))
    ) {
        content()
    }
}

@Composable
internal fun GroupDivider() {
    // The 16 dp start indent lines the divider up with the row text, which has the same horizontal
    // padding.
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        thickness = 0.8.dp,
        color = Color(0xFFEDEDF2)
    )
}

@Composable
internal fun SettingGroupRow(
    label: String,
    value: String,
    onClick: () -> Unit
) {
    // The clickable comes before the padding, so the whole padded row reacts to a tap, not just
    // its inner area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label)
        // The weighted spacer takes all leftover width and pushes the value and chevron to the
        // trailing edge.
        Spacer(Modifier.weight(1f))
        Text(value, color = Color(0xFF8E8E93))
        Spacer(Modifier.width(8.dp))
        // The chevron carries no content description, so accessibility services read only the
        // label and value texts.
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            tint = Color(0xFF8E8E93)
        )
    }
}

/**
 * Normalizes the code before matching, so case or surrounding spaces in the stored code do not
 * change the label. Unknown codes show "English".
 */
private fun languageLabel(code: String): String {
    return when (normalizeLanguageCode(code)) {
        "zh" -> "中文"
        "en" -> "English"
        else -> "English"
    }
}

// Only English is offered, so every code maps to "en".
private fun normalizeLanguageCode(raw: String): String {
    // Trims and lowercases first, so a stored value such as " EN-us " is compared in one form.
    val normalized = raw.trim().lowercase()
    return when {
        normalized.startsWith("en") -> "en"
        else -> "en"
    }
}
