package com.zenritor.yolofit.ui.device

/**
 * Behaves like OnAliasChangedRef12; both call onAliasChanged.
 */
class OnAliasChangedRef8(private val viewModel: AddDeviceFlowViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = viewModel.onAliasChanged(p1)
}
