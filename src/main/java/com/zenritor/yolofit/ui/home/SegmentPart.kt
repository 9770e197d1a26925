/*
 * Five constants; values() and ordinals follow declaration order, LEFT_ARM first, TRUNK last.
 */
package com.zenritor.yolofit.ui.home

internal enum class SegmentPart {
    LEFT_ARM,
    RIGHT_ARM,
    LEFT_LEG,
    RIGHT_LEG,
    TRUNK
}
