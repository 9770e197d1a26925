/*
 * Shared Material 3 color sets for primary buttons and outlined auth text fields, built from
 * private colors that hold the same values as PrimaryText, AccentPurple and SecondaryIcon in
 * Color.kt.
 */
package com.zenritor.yolofit.ui.theme

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val YoloText = Color(0xFF1A1A1A)
private val YoloAccent = Color(0xFF7B2CEB)
private val YoloGray = Color(0xFF8E8E93)
/**
 * Fill for a disabled primary button; its content stays white, so disabled buttons differ only by
 * fill.
 */
private val YoloAccentDisabled = Color(0xFFD8C0F8)

@Composable
fun yoloPrimaryButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = YoloAccent,
    contentColor = Color.White,
    disabledContainerColor = YoloAccentDisabled,
    disabledContentColor = Color.White
)

/**
 * textColor defaults to YoloText and is used for focused, unfocused and disabled text alike.
 */
@Composable
fun yoloAuthOutlinedFieldColors(textColor: Color = YoloText): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = textColor,
    unfocusedTextColor = textColor,
    disabledTextColor = textColor,
    cursorColor = YoloGray,
    focusedBorderColor = YoloAccent,
    unfocusedBorderColor = YoloGray,
    disabledBorderColor = YoloGray,
    focusedLabelColor = YoloAccent,
    unfocusedLabelColor = YoloGray,
    disabledLabelColor = YoloGray
)
