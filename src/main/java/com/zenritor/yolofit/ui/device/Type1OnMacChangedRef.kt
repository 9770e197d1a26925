/*
 * A second (String) -> Unit wrapper that forwards text to onMacChanged.
 */
package com.zenritor.yolofit.ui.device

/**
 * Behaves like BluetoothScanOnMacChangedRef; both call onMacChanged.
 */
class Type1OnMacChangedRef(private val viewModel: AddDeviceFlowViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = viewModel.onMacChanged(p1)
}
