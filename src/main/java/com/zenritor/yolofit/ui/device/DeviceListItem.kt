package com.zenritor.yolofit.ui.device

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenritor.yolofit.data.model.DeviceModel

internal class DeviceListItem(
    private val items: List<DeviceModel>,
    private val selectedDevice: MutableState<DeviceModel?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]

        // Keyed on item, so the same action instance is reused while the item is unchanged.
        val onClick = remember(item) {
            SelectDeviceAction(item, selectedDevice)
        }

        DeviceRow(
            item = item,
            onClick = onClick
        )
    }
}
