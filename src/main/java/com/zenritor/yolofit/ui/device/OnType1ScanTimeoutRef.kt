/*
 * Adapts onType1ScanTimeout into a no-argument Function0 that forwards each invocation to the view
 * model.
 */
package com.zenritor.yolofit.ui.device

class OnType1ScanTimeoutRef(private val viewModel: AddDeviceFlowViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.onType1ScanTimeout()
}
