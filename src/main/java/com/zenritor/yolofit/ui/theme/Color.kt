package com.zenritor.yolofit.ui.theme

import androidx.compose.ui.graphics.Color

// 副文本与图标：#8E8E93
val SecondaryIcon = Color(0xFF8E8E93)
// 强调紫：#7B2CEB
val AccentPurple = Color(0xFF7B2CEB)
// 表面白：#FFFFFF
val SurfaceLight = Color(0xFFFFFFFF)
// 主文本：#1A1A1A
val PrimaryText = Color(0xFF1A1A1A)
// 中性灰 50：#787579
val Neutral50 = Color(0xFF787579)
