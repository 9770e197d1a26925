/*
 * Immutable value holding one SegmentPart, a label, four coordinate pairs, text alignment and line
 * kind, with field-wise data-class equality.
 */
package com.zenritor.yolofit.ui.home

internal data class SegmentCalloutSpec(
    val part: SegmentPart,
    val label: String,
    val anchorX: Float,
    val anchorY: Float,
    val elbowX: Float,
    val elbowY: Float,
    val endX: Float,
    val endY: Float,
    val labelX: Float,
    val labelY: Float,
    val textAlign: SegmentTextAlign,
    val kind: SegmentLineKind
)
