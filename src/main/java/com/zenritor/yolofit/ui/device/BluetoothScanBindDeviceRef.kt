/*
 * Wraps bindDevice in a () -> Unit object that can be passed as a callback.
 */
package com.zenritor.yolofit.ui.device

/**
 * Starts binding through the view model and takes no arguments.
 */
class BluetoothScanBindDeviceRef(private val viewModel: AddDeviceFlowViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.bindDevice()
}
