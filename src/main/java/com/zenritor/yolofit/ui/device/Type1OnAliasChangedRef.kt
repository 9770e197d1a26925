/*
 * A second (String) -> Unit wrapper that forwards text to onAliasChanged.
 */
package com.zenritor.yolofit.ui.device

/**
 * Behaves like BluetoothScanOnAliasChangedRef; both call onAliasChanged.
 */
class Type1OnAliasChangedRef(private val viewModel: AddDeviceFlowViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = viewModel.onAliasChanged(p1)
}
