package com.zenritor.yolofit.ui.profile

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.max

/**
 * Square cropper as wide as the box, centred vertically by the two spacers. Pinch and drag move
 * the bitmap under a circular mask, and confirm passes the current transform to
 * exportCroppedSquare.
 */
@Composable
fun BoxWithConstraintsScope.FullScreenAvatarCropperContent(
    bitmap: Bitmap,
    onCancel: () -> Unit,
    onConfirm: (Bitmap) -> Unit
) {
    val density = LocalDensity.current
    val cropPx = with(density) { maxWidth.toPx() }
    val bitmapWidth = bitmap.width.toFloat()
    val bitmapHeight = bitmap.height.toFloat()
    // max picks the larger ratio so the bitmap covers the whole square. For a 1000x500 bitmap and
    // cropPx 1080, max(1.08, 2.16) = 2.16 draws it at 2160x1080.
    val fillScale = max(cropPx / bitmapWidth, cropPx / bitmapHeight)

    var userScale by remember { mutableStateOf(1f) }
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }

    // Keeps the zoom in 1..5 and the offsets within the area the scaled bitmap can cover.
    fun clamp(scaleValue: Float, x: Float, y: Float): Triple<Float, Float, Float> {
        // A minimum of 1 keeps the bitmap covering the square, so no empty edge shows.
        val clampedScale = scaleValue.coerceIn(1f, 5f)
        val drawScale = fillScale * clampedScale
        // Half the overflow on each side. In that example maxX = (2160 - 1080) / 2 = 540 and maxY
        // = 0. Flooring at 0 keeps -maxX <= maxX, which coerceIn requires, otherwise it throws.
        val maxX = ((bitmapWidth * drawScale - cropPx) / 2f).coerceAtLeast(0f)
        val maxY = ((bitmapHeight * drawScale - cropPx) / 2f).coerceAtLeast(0f)
        return Triple(
            clampedScale,
            x.coerceIn(-maxX, maxX),
            y.coerceIn(-maxY, maxY)
        )
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.weight(1f))
        Canvas(
            modifier = Modifier
                .size(maxWidth)
                .clip(CircleShape)
                .pointerInput(Unit) {
                    // Rotation and centroid are ignored, so zoom scales about the square's centre.
                    // Every event is clamped before state changes.
                    detectTransformGestures { _, panChange, zoomChange, _ ->
                        val (scaleValue, xValue, yValue) = clamp(
                            scaleValue = userScale * zoomChange,
                            x = offsetX + panChange.x,
                            y = offsetY + panChange.y
                        )
                        userScale = scaleValue
                        offsetX = xValue
                        offsetY = yValue
                    }
                }
        ) {
            val canvas = drawContext.canvas.nativeCanvas
            val drawScale = fillScale * userScale
            val drawWidth = bitmapWidth * drawScale
            val drawHeight = bitmapHeight * drawScale
            // Centre the scaled bitmap in the square, then shift it. A positive offset moves it
            // right or down.
            val left = (cropPx - drawWidth) / 2f + offsetX
            val top = (cropPx - drawHeight) / 2f + offsetY
            val src = android.graphics.Rect(0, 0, bitmap.width, bitmap.height)
            // dst may extend past the canvas. Only the circle clip limits what is visible.
            val dst = RectF(left, top, left + drawWidth, top + drawHeight)
            canvas.drawBitmap(bitmap, src, dst, null)
        }
        Spacer(modifier = Modifier.weight(1f))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = onCancel,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .background(Color(0xFF1F1F1F), RoundedCornerShape(24.dp))
            ) {
                Text("Hủy")
            }
            Button(
                onClick = {
                    val result = exportCroppedSquare(
                        source = bitmap,
                        cropPx = cropPx,
                        fillScale = fillScale,
                        userScale = userScale,
                        offsetX = offsetX,
                        offsetY = offsetY
                    )
                    onConfirm(result)
                },
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(24.dp)
            ) {
                Text("Xác nhận")
            }
        }
    }
}
