/*
 * Adapts onType1ScanError into a Function1 that hands its string argument to the view model.
 */
package com.zenritor.yolofit.ui.device

class OnType1ScanErrorRef(private val viewModel: AddDeviceFlowViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = viewModel.onType1ScanError(p1)
}
