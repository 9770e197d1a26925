/*
 * Adapts AddDeviceFlowViewModel.onScannedQr into a Function1 that passes the scanned string
 * straight through.
 */
package com.zenritor.yolofit.ui.device

class OnScannedQrRef(private val viewModel: AddDeviceFlowViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = viewModel.onScannedQr(p1)
}
