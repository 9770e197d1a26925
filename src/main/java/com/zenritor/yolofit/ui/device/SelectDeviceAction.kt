/*
 * Invoking it writes its fixed device into the shared selectedDevice state, replacing any earlier
 * selection.
 */
package com.zenritor.yolofit.ui.device

import androidx.compose.runtime.MutableState
import com.zenritor.yolofit.data.model.DeviceModel

internal class SelectDeviceAction(
    private val device: DeviceModel,
    private val selectedDevice: MutableState<DeviceModel?>
) : () -> Unit {

    override fun invoke() {
        selectedDevice.value = device
    }
}
