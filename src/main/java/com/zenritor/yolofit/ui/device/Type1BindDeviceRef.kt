package com.zenritor.yolofit.ui.device

/**
 * Behaves like BindDeviceRef13; both call bindDevice.
 */
class BindDeviceRef9(private val viewModel: AddDeviceFlowViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.bindDevice()
}
