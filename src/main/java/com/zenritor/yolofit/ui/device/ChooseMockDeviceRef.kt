/*
 * Adapts AddDeviceFlowViewModel.chooseMockDevice into a Function1 that forwards its string
 * argument unchanged.
 */
package com.zenritor.yolofit.ui.device

class ChooseMockDeviceRef(private val viewModel: AddDeviceFlowViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = viewModel.chooseMockDevice(p1)
}
