/*
 * Loads images from URLs for Compose and keeps the decoded bitmaps in one process-wide LRU cache.
 * The composable reads the cache first, then downloads on the IO dispatcher through downloadBitmap
 * and stores only bitmaps that decoded. Every caller asking for the same URL shares one bitmap,
 * and the caller's fallback fills the same box until one is available.
 */
package com.zenritor.yolofit.ui.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * Decoded images by URL, shared by every caller for the life of the process and sized in KB to an
 * eighth of the heap. Failed loads are not kept, so they are tried again the next time.
 */
private val imageCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
    // The size unit must match the KB limit: a 256 MB heap gives a limit of 32768 KB, and a 1000 x
    // 1000 ARGB_8888 bitmap of 4,000,000 bytes counts as 3906 KB.
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
}

/**
 * Shows the image at url, loaded off the main thread, and the fallback while it loads, when url is
 * null or blank, or when the load fails.
 */
@Composable
fun YoloCachedNetworkImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    fallback: @Composable () -> Unit
) {
    // The initial value is read from the cache straight away, so an image that is already cached
    // shows on the first frame with no flash of the fallback; the producer restarts whenever url
    // changes.
    val bitmap by produceState(initialValue = url?.let { imageCache.get(it) }, url) {
        val cached = url?.let { imageCache.get(it) }
        // The produced state outlives a url change, so this clears the previous url's image, or
        // swaps in the new cached one, before any download starts.
        value = cached
        // A null or blank url is never downloaded: value stays null and the fallback shows.
        if (cached == null && !url.isNullOrBlank()) {
            value = withContext(Dispatchers.IO) { downloadBitmap(url) }?.also { imageCache.put(url, it) }
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        val image = bitmap
        if (image != null) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier.matchParentSize(),
                contentScale = contentScale
            )
        } else {
            fallback()
        }
    }
}

private fun downloadBitmap(url: String): Bitmap? {
    return try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        try {
            // A reply outside 2xx gives null; this return still passes through the finally block,
            // so the connection is disconnected.
            if (connection.responseCode !in 200..299) return null
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        // Any failure, such as a malformed url, a scheme that fails the HttpURLConnection cast, a
        // timeout or an IO error, gives null, which the caller treats as no image.
        null
    }
}
