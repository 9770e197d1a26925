/*
 * Delivers at most one trimmed QR string from barcode callbacks, using a shared MutableState flag
 * that blocks every later result while it stays true.
 */
package com.zenritor.yolofit.ui.device

import androidx.compose.runtime.MutableState
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult

class QrBarcodeCallback : BarcodeCallback {
    private val onQrDetected: (String) -> Unit
    private val consumed: MutableState<Boolean>

    constructor(onQrDetected: (String) -> Unit, consumed: MutableState<Boolean>) { this.onQrDetected = onQrDetected; this.consumed = consumed }

    override fun barcodeResult(result: BarcodeResult?) {
        // A null result or null text becomes an empty string, which the check below ignores.
        val text = result?.text?.trim().orEmpty()
        // Only the first non-blank scan result is delivered.
        if (consumed.value || text.isBlank()) return
        consumed.value = true
        onQrDetected(text)
    }
}
