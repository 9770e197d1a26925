// Stands in for the phone's camera on the add-device scan step (AddDeviceFlowScreen's
// CompoundBarcodeView from zxing-android-embedded). A camera cannot run on this host, so instead of a
// preview frame the stand-in draws the QR code that would be in front of the lens, lets the scan
// step's own zxing decoder read it, and hands the BarcodeResult to the callback the screen
// registered with decodeContinuous, through the view's result handler as its decoder thread does.
package com.zenritor.yolofit.stubs.camera

import android.app.Activity
import android.graphics.ImageFormat
import android.graphics.Rect
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.client.android.R
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.SourceData

object StandInCamera {
    private const val FRAME_SIZE = 320

    /**
     * Holds a QR code with [text] in front of the scanner on [activity]'s screen. Returns false
     * when the frame holds nothing the scan step's decoder can read.
     */
    fun showQrCode(activity: Activity, text: String): Boolean {
        val scanner = findScanner(activity.window.decorView)
            ?: throw IllegalStateException("No barcode scanner view on screen")
        val view = scanner.barcodeView
        val frame = qrFrame(text)
        // Empty hints, whereas BarcodeView adds a result-point callback, so no
        // possible-result-point markers reach the viewfinder here; a failed decode returns false
        // instead of posting a decode-failed message.
        val result = view.decoderFactory.createDecoder(HashMap<DecodeHintType, Any>())
            .decode(frame.createSource()) ?: return false
        val resultHandler = BarcodeView::class.java.getDeclaredField("resultHandler")
            .apply { isAccessible = true }.get(view) as Handler
        Message.obtain(resultHandler, R.id.zxing_decode_succeeded, BarcodeResult(result, frame)).sendToTarget()
        return true
    }

    /** A camera preview frame (NV21: the luminance plane, then neutral chroma) of the printed code. */
    private fun qrFrame(text: String): SourceData {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, FRAME_SIZE, FRAME_SIZE)
        val data = ByteArray(FRAME_SIZE * FRAME_SIZE * 3 / 2) { 128.toByte() }
        for (y in 0 until FRAME_SIZE) {
            for (x in 0 until FRAME_SIZE) {
                data[y * FRAME_SIZE + x] = if (matrix[x, y]) 0 else 255.toByte()
            }
        }
        return SourceData(data, FRAME_SIZE, FRAME_SIZE, ImageFormat.NV21, 0).apply {
            // The crop is the whole frame, where the decoder thread crops to the view's framing
            // rectangle.
            cropRect = Rect(0, 0, FRAME_SIZE, FRAME_SIZE)
        }
    }

    /** The scan step's scanner view under [view], if one is on screen. */
    fun findScanner(view: View): DecoratedBarcodeView? {
        if (view is DecoratedBarcodeView) return view
        if (view !is ViewGroup) return null
        for (i in 0 until view.childCount) findScanner(view.getChildAt(i))?.let { return it }
        return null
    }
}
