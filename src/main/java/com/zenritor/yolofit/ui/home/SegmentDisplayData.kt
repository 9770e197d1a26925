/*
 * Holds two preformatted strings; data-class equality compares both texts.
 */
package com.zenritor.yolofit.ui.home

internal data class SegmentDisplayData(
    val weightText: String,
    val ratioText: String
)
