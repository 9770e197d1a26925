/*
 * Adapts onType1PermissionDenied into a no-argument Function0 that calls the view model on each
 * invoke.
 */
package com.zenritor.yolofit.ui.device

class OnType1PermissionDeniedRef(private val viewModel: AddDeviceFlowViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.onType1PermissionDenied()
}
