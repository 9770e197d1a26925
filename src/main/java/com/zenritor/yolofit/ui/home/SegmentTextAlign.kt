/*
 * Two constants, LEFT then RIGHT; internal, so visible only within this module.
 */
package com.zenritor.yolofit.ui.home

internal enum class SegmentTextAlign {
    LEFT,
    RIGHT
}
