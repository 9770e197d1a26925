/*
 * Adapts retryType1Scan into a no-argument Function0 that forwards each call to the view model.
 */
package com.zenritor.yolofit.ui.device

class RetryType1ScanRef(private val viewModel: AddDeviceFlowViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.retryType1Scan()
}
