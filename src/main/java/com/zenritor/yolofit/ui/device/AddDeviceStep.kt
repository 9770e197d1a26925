/*
 * Steps of the add-device flow that the view model moves between.
 */
package com.zenritor.yolofit.ui.device

enum class AddDeviceStep {
    SCAN_QR,
    DEVICE_TYPE1,
    BLUETOOTH_SCAN,
    RESULT
}
