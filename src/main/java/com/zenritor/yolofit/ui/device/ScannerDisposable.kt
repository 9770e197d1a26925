/*
 * Ties the scanner's lifetime to a Compose DisposableEffect, because disposal calls stop on the
 * held scanner.
 */
package com.zenritor.yolofit.ui.device

import androidx.compose.runtime.DisposableEffectResult

class ScannerDisposable(private val scanner: BleIvcScanner) : DisposableEffectResult {
    override fun dispose() {
        scanner.stop()
    }
}
