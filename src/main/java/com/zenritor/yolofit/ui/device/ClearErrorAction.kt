/*
 * Exposes DeviceViewModel.clearError as a no-argument function for use as a callback.
 */
package com.zenritor.yolofit.ui.device

internal class ClearErrorAction(
    private val receiver: DeviceViewModel
) : () -> Unit {

    override fun invoke() {
        receiver.clearError()
    }
}
