package com.zenritor.yolofit.ui.settings

/**
 * As a data class, options with equal code and label compare equal.
 */
private data class LanguageOption(val code: String, val label: String)
