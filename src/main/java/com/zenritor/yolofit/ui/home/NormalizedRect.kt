/*
 * Plain value type holding a rectangle's left, top, width and height.
 */
package com.zenritor.yolofit.ui.home

data class NormalizedRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
)
