package com.zenritor.yolofit.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import com.zenritor.yolofit.ui.common.YoloCachedNetworkImage
import java.io.ByteArrayOutputStream
import java.time.format.TextStyle
import java.util.Locale

@Composable
private fun AvatarCircle(avatarUrl: String?, localPreview: Bitmap?, size: Dp) {
    // An unsaved local preview always takes precedence over the remote URL, so a freshly picked
    // photo shows before upload.
    if (localPreview != null) {
        Image(
            bitmap = localPreview.asImageBitmap(),
            contentDescription = "avatar",
            modifier = Modifier
                .width(size)
                .height(size)
                .background(Color(0xFFE5E5EA), CircleShape)
        )
        // Returning here skips the URL branches entirely.
        return
    }

    if (avatarUrl.isNullOrBlank()) {
        Row(
            modifier = Modifier
                .width(size)
                .height(size)
                .background(Color(0xFFE5E5EA), CircleShape),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(imageVector = Icons.Default.Person, contentDescription = null, tint = Color(0xFF8E8E93))
        }
    } else {
        // The placeholder is repeated as the fallback so a failed load looks the same as having no
        // avatar.
        YoloCachedNetworkImage(
            url = avatarUrl,
            contentDescription = "avatar",
            modifier = Modifier
                .width(size)
                .height(size)
                .clip(CircleShape)
                .background(Color(0xFFE5E5EA)),
            fallback = {
                Row(
                    modifier = Modifier
                        .width(size)
                        .height(size)
                        .background(Color(0xFFE5E5EA), CircleShape),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(imageVector = Icons.Default.Person, contentDescription = null, tint = Color(0xFF8E8E93))
                }
            },
        )
    }
}

private fun formatBirthDateDisplay(birthDate: String): String {
    val parsed = parseBirthDate(birthDate)
    // Locale.US keeps the month abbreviation English whatever the device locale; with the padded
    // day this gives e.g. "Mar 05, 1990".
    val month = parsed.month.getDisplayName(TextStyle.SHORT, Locale.US)
    val day = parsed.dayOfMonth.toString().padStart(2, '0')
    return "$month $day, ${parsed.year}"
}

/**
 * Any value other than 0 or 1 is shown as unset.
 */
private fun genderLabel(gender: Int): String = when (gender) {
    0 -> "Female"
    1 -> "Male"
    else -> "Not set"
}

fun formatHeightDisplay(heightCm: Int): String = "$heightCm cm"

private fun decodeBitmapFromUri(context: Context, uri: Uri): Bitmap? {
    return try {
        // Yields null when the resolver returns no stream, when the stream is not a decodable
        // image, or when opening throws.
        context.contentResolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input) }
    } catch (e: Exception) {
        null
    }
}

/**
 * Encodes as JPEG at quality 85 and returns an empty array on failure, so callers must treat an
 * empty result as "nothing to upload" rather than as an image.
 */
private fun bitmapToJpeg(bitmap: Bitmap): ByteArray {
    return try {
        ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
            output.toByteArray()
        }
    } catch (e: Exception) {
        byteArrayOf()
    }
}

@Composable
private fun FullScreenAvatarCropper(
    bitmap: Bitmap,
    onDismiss: () -> Unit,
    onConfirm: (Bitmap) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black)) {
        FullScreenAvatarCropperContent(bitmap, onDismiss, onConfirm, this)
    }
}
