/*
 * A second () -> Unit wrapper around bindDevice, with the same effect when invoked.
 */
package com.zenritor.yolofit.ui.device

/**
 * Behaves like BluetoothScanBindDeviceRef; both call bindDevice.
 */
class Type1BindDeviceRef(private val viewModel: AddDeviceFlowViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.bindDevice()
}
