/*
 * Wraps onAliasChanged in a (String) -> Unit object for use as a text-change callback.
 */
package com.zenritor.yolofit.ui.device

/**
 * Forwards each alias text edit to the view model unchanged.
 */
class BluetoothScanOnAliasChangedRef(private val viewModel: AddDeviceFlowViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = viewModel.onAliasChanged(p1)
}
