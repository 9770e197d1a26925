/*
 * Closed set of two constants, so exhaustive when expressions need both branches.
 */
package com.zenritor.yolofit.ui.home

internal enum class SegmentDisplayMode {
    FAT,
    MUSCLE
}
