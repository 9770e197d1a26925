/*
 * Two-constant enum whose ordinals follow declaration order: LIMB 0, WHOLE_BODY 1.
 */
package com.zenritor.yolofit.ui.home

internal enum class SegmentLineKind {
    LIMB,
    WHOLE_BODY
}
