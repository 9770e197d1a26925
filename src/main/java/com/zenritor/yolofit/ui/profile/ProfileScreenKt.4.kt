package com.zenritor.yolofit.ui.profile

import android.graphics.Bitmap

// ── Helpers ───────────────────────────────────────────────────────────────────

// Crops the square visible in the crop frame out of the source bitmap and scales it to 512x512.
private fun exportCroppedSquare(
    source: Bitmap,
    cropPx: Float,
    fillScale: Float,
    userScale: Float,
    offsetX: Float,
    offsetY: Float,
): Bitmap {
    val totalScale = fillScale * userScale
    val scaledW = source.width * totalScale
    val scaledH = source.height * totalScale
    val imgLeft = (cropPx - scaledW) / 2f + offsetX
    val imgTop  = (cropPx - scaledH) / 2f + offsetY
    // The frame's left edge, converted to source pixels and clamped inside the bitmap.
    val srcX = ((0f - imgLeft) / totalScale).coerceIn(0f, (source.width  - 1).toFloat()).toInt()
    val srcY = ((0f - imgTop)  / totalScale).coerceIn(0f, (source.height - 1).toFloat()).toInt()
    // For example, a 400 px frame at total scale 2 covers 200 source pixels.
    val srcSize = (cropPx / totalScale).toInt()
    // Width and height are clamped separately, so the crop can come out non-square and then be
    // stretched to 512x512.
    val cropped = Bitmap.createBitmap(source, srcX, srcY,
        srcSize.coerceAtLeast(1).coerceAtMost(source.width  - srcX),
        srcSize.coerceAtLeast(1).coerceAtMost(source.height - srcY))
    return Bitmap.createScaledBitmap(cropped, 512, 512, true)
}
