/*
 * Immutable UI state; isEmpty is derived from devices on each read, while isKnownEmpty is a
 * separately stored flag.
 */
package com.zenritor.yolofit.ui.device

import com.zenritor.yolofit.data.model.DeviceModel

data class DeviceUiState(
    val isLoading: Boolean = false,
    val devices: List<DeviceModel> = emptyList(),
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val isKnownEmpty: Boolean = false
) {
    val isEmpty: Boolean
        get() = devices.isEmpty()
}
