/*
 * Adapts onType1DeviceFound into a Function2 that forwards both strings to the view model in the
 * same order.
 */
package com.zenritor.yolofit.ui.device

class OnType1DeviceFoundRef(private val viewModel: AddDeviceFlowViewModel) : Function2<String, String, Unit> {
    override fun invoke(p1: String, p2: String) = viewModel.onType1DeviceFound(p1, p2)
}
