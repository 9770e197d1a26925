package com.zenritor.yolofit.ui.device

/**
 * Behaves like OnMacChangedRef11; both call onMacChanged.
 */
class OnMacChangedRef7(private val viewModel: AddDeviceFlowViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = viewModel.onMacChanged(p1)
}
