/*
 * Runs an add-device flow as one immutable AddDeviceFlowState exposed through a StateFlow, with
 * every method replacing it by copying. A QR URL is queried through the repository, and the
 * returned connect type selects either the type-1 step or a simulated nearby Bluetooth scan. On
 * the type-1 step, each scan request increments type1ScanTicket, and the onType1 callbacks feed
 * the outcome back: a found device binds at once, while a timeout, error or denied permission ends
 * on RESULT. Binding always moves to RESULT, and retryFromResult either restarts the type-1 scan
 * or sends the flow back to SCAN_QR.
 */
package com.zenritor.yolofit.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenritor.yolofit.data.repository.DeviceBindingRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AddDeviceFlowViewModel(private val repository: DeviceBindingRepository) : ViewModel() {
    private val msgQuerying = "Querying device information..."
    private val msgScanningType1 = "Scanning..."
    private val msgScanningNearby = "Scanning for devices..."
    private val msgBinding = "Binding..."
    private val msgNoDevice = "No device found. Please try again."
    /**
     * The connect type is compared after trimming and ignoring case, so a value like " ble-ivc "
     * selects the type-1 path too.
     */
    private val type1ConnectType = "BLE-IVC"

    private val _uiState = MutableStateFlow(AddDeviceFlowState())
    val uiState: StateFlow<AddDeviceFlowState> = _uiState.asStateFlow()

    fun resetFlow() {
        _uiState.value = AddDeviceFlowState()
    }

    fun onQrChanged(value: String) {
            _uiState.update { it.copy(qrUrl = value, errorMessage = null) }
    }

    fun onMacChanged(value: String) {
            _uiState.update { it.copy(macAddress = value, errorMessage = null) }
    }

    fun onAliasChanged(value: String) {
            _uiState.update { it.copy(alias = value) }
    }

    /**
     * Unlike onQrChanged, which only stores the text and clears the error, this trims the scanned
     * value, ignores blank scans and queries at once.
     */
    fun onScannedQr(raw: String) {
        val normalized = raw.trim()
        if (normalized.isBlank()) return
        _uiState.update { it.copy(qrUrl = normalized) }
        queryModel()
    }

    fun queryModel() {
        // The URL is read before launching, so edits made while the query runs do not change which
        // URL is sent.
        val qrUrl = uiState.value.qrUrl.trim()
        if (qrUrl.isBlank()) return
        viewModelScope.launch {
            _uiState.update {
                // Earlier found devices and errors are cleared so a new query never shows stale
                // results.
                it.copy(
                    isLoading = true,
                    statusText = msgQuerying,
                    foundDevices = emptyList(),
                    errorMessage = null
                )
            }
            try {
                val model = repository.queryScaleModel(qrUrl)
                val isType1 = model.connectType.trim().equals(type1ConnectType, ignoreCase = true)
                // The ticket only grows on the type-1 path (for example 2 becomes 3), so each
                // successful type-1 query yields a new scan request value.
                _uiState.update {
                    it.copy(
                        step = if (isType1) AddDeviceStep.DEVICE_TYPE1 else AddDeviceStep.BLUETOOTH_SCAN,
                        isLoading = false,
                        model = model,
                        statusText = if (isType1) msgScanningType1 else "",
                        showManualEntryForType1 = false,
                        resultMessage = "",
                        type1ScanTicket = if (isType1) it.type1ScanTicket + 1 else it.type1ScanTicket
                    )
                }
                // The simulated scan starts only after the state has switched to BLUETOOTH_SCAN.
                if (!isType1) startMockBluetoothScan()
            } catch (e: Exception) {
                // On failure the step stays unchanged and only the error is shown.
                _uiState.update { it.copy(isLoading = false, statusText = "", errorMessage = e.message ?: "Query failed") }
            }
        }
    }

    private fun startMockBluetoothScan() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    statusText = msgScanningNearby,
                    foundDevices = emptyList()
                )
            }
            // A fixed 1.2 second pause stands in for scan time before the list appears.
            delay(1_200)

            // With no model or a blank English name, the prefix falls back to the default; a name
            // "X" gives "X 01" and "X 02".
            val devicePrefix = uiState.value.model?.productNameEn?.takeIf { it.isNotBlank() } ?: "YoloFit Scale"
            _uiState.update {
                it.copy(
                    statusText = "Select a nearby scale to continue.",
                    foundDevices = listOf("$devicePrefix 01", "$devicePrefix 02")
                )
            }
        }
    }

    fun chooseMockDevice(name: String) {
            // An alias the user already typed is kept; the MAC is not set here, so bindDevice
            // still needs macAddress filled in.
            _uiState.update {
                it.copy(
                    alias = if (it.alias.isBlank()) name else it.alias,
                    statusText = "Preparing binding..."
                )
            }
    }

    fun bindDevice() {
        bindDevice(showLoading = true)
    }

    /**
     * The type-1 path passes false, so it binds without the loading flag or the binding text.
     */
    private fun bindDevice(showLoading: Boolean) {
        val mac = uiState.value.macAddress.trim()
        // A blank MAC only sets an error and launches nothing.
        if (mac.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Please enter MAC address") }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = showLoading,
                    statusText = if (showLoading) msgBinding else "",
                    errorMessage = null
                )
            }
            try {
                // A blank alias is sent as null, and the alias is read when the coroutine runs.
                repository.bindDevice(mac, uiState.value.alias.trim().ifBlank { null })
                _uiState.update {
                    it.copy(
                        step = AddDeviceStep.RESULT,
                        isLoading = false,
                        statusText = "",
                        resultMessage = "Device: ${it.alias.ifBlank { "YoloFit Scale" }}\nMAC: $mac",
                        resultSuccess = true
                    )
                }
            } catch (e: Exception) {
                // A failure fills both resultMessage and errorMessage, using the exception text
                // when present.
                _uiState.update {
                    it.copy(
                        step = AddDeviceStep.RESULT,
                        isLoading = false,
                        statusText = "",
                        resultMessage = e.message ?: "Bind failed. Please try again.",
                        errorMessage = e.message ?: "Bind failed",
                        resultSuccess = false
                    )
                }
            }
        }
    }

    /**
     * The step is left unchanged; a bumped ticket is what marks a new type-1 scan request.
     */
    fun retryType1Scan() {
            _uiState.update {
                it.copy(
                    statusText = msgScanningType1,
                    showManualEntryForType1 = false,
                    type1ScanTicket = it.type1ScanTicket + 1,
                    errorMessage = null
                )
            }
    }

    fun onType1PermissionDenied() {
            _uiState.update {
                it.copy(
                    step = AddDeviceStep.RESULT,
                    resultMessage = "Bluetooth permission is required. Please allow access and retry.",
                    resultSuccess = false
                )
            }
    }

    fun onType1DeviceFound(macAddress: String, deviceName: String) {
            _uiState.update {
                // Alias priority is an existing alias, then the scanned device name, then the
                // default name.
                val alias = when {
                    it.alias.isNotBlank() -> it.alias
                    deviceName.isNotBlank() -> deviceName
                    else -> "YoloFit Scale"
                }
                it.copy(
                    macAddress = macAddress,
                    alias = alias,
                    statusText = ""
                )
            }
            // The state update is synchronous, so bindDevice reads the MAC stored just above.
            bindDevice(showLoading = false)
    }

    fun onType1ScanTimeout() {
            _uiState.update {
                it.copy(
                    step = AddDeviceStep.RESULT,
                    statusText = "",
                    resultMessage = msgNoDevice,
                    resultSuccess = false
                )
            }
    }

    fun onType1ScanError(message: String) {
            _uiState.update {
                it.copy(
                    step = AddDeviceStep.RESULT,
                    statusText = "",
                    resultMessage = message,
                    resultSuccess = false
                )
            }
    }

    fun retry() {
        // The scanned QR URL, the queried model and the loading flag are kept.
        _uiState.update {
            // The ticket goes back to 0, so the next type-1 query raises it to 1.
            it.copy(
                step = AddDeviceStep.SCAN_QR,
                macAddress = "",
                alias = "",
                statusText = "",
                foundDevices = emptyList(),
                showManualEntryForType1 = false,
                resultMessage = "",
                type1ScanTicket = 0,
                errorMessage = null,
                resultSuccess = null
            )
        }
    }

    fun retryFromResult() {
        // A missing model gives an empty string, which falls through to retry().
        val connectType = uiState.value.model?.connectType?.trim().orEmpty()
        // Type-1 retries rescan without querying the model again, and the MAC and alias stay as
        // they were.
        if (connectType.equals(type1ConnectType, ignoreCase = true)) {
            _uiState.update {
                it.copy(
                    step = AddDeviceStep.DEVICE_TYPE1,
                    statusText = msgScanningType1,
                    showManualEntryForType1 = false,
                    resultMessage = "",
                    errorMessage = null,
                    resultSuccess = null,
                    type1ScanTicket = it.type1ScanTicket + 1
                )
            }
        } else {
            retry()
        }
    }
}
