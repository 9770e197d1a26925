/*
 * Checks the rules of the add-device flow: how AddDeviceFlowViewModel routes each scanned QR model
 * to a step and where retry leads. It also checks how BleIvcScanner picks a MAC out of one BLE
 * advertisement. The view model talks to the real client against the test backend, so settled
 * pumps the main looper until its server call ends. For the scanner, reported builds a raw scan
 * record from advertising structures made by ad and name. It feeds that record through the one
 * callback Robolectric's LE scanner registered and returns whatever MAC was reported.
 */
package com.zenritor.yolofit.ui.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.zenritor.yolofit.TestAccounts
import com.zenritor.yolofit.data.network.CloudFunctionsClient
import com.zenritor.yolofit.data.repository.DeviceBindingRepository
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AddDeviceRulesTest {
    @get:Rule
    val account = TestAccounts.signedIn()

    /**
     * Lazy, so it is built after the rule has signed in.
     */
    private val viewModel by lazy {
        AddDeviceFlowViewModel(DeviceBindingRepository(CloudFunctionsClient(FirebaseAuth.getInstance(), TestAccounts.baseUrl)))
    }

    /** Lets the view model's server call finish. */
    private fun settled(): AddDeviceFlowState {
        // Up to 2000 rounds of idling plus a 5 ms sleep, about 10 s of real time for the server
        // thread to answer, before failing.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!viewModel.uiState.value.isLoading) return viewModel.uiState.value
            Thread.sleep(5)
        }
        throw AssertionError("still loading")
    }

    private fun scanned(qr: String): AddDeviceFlowState {
        // Resetting first means each scan starts from a clean state, not from the previous scan's
        // step or result.
        viewModel.resetFlow()
        viewModel.onScannedQr(qr)
        return settled()
    }

    @Test
    fun theModelsConnectTypePicksTheStepAndWhereRetryGoes() {
        // Surrounding spaces in the QR text are accepted. This model goes to the DEVICE_TYPE1 step
        // with scan ticket 1.
        val ivc = scanned(" https://qr.yolofit.example/scale/YF-B201/7 ")
        assertEquals(AddDeviceStep.DEVICE_TYPE1 to 1, ivc.step to ivc.type1ScanTicket)
        // After a scan timeout, retry on this model stays on the same step and increments the
        // ticket from 1 to 2.
        viewModel.onType1ScanTimeout()
        viewModel.retryFromResult()
        // A BLE-IVC model scans again: a new ticket restarts the scan.
        assertEquals(AddDeviceStep.DEVICE_TYPE1 to 2, viewModel.uiState.value.let { it.step to it.type1ScanTicket })

        val other = scanned("https://qr.yolofit.example/scale/YF-W100/7")
        assertEquals(AddDeviceStep.BLUETOOTH_SCAN to 0, other.step to other.type1ScanTicket)
        // Advances the main clock 1200 ms, after which the view model lists the two found devices
        // by name.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS)
        assertEquals(listOf("YoloFit Weight Scale 01", "YoloFit Weight Scale 02"), viewModel.uiState.value.foundDevices)
        viewModel.onMacChanged("not-a-mac")
        viewModel.bindDevice()
        // The bind fails, and the result message quotes the rejected MAC.
        assertEquals(false to "Invalid MAC address: not-a-mac", settled().let { it.resultSuccess to it.resultMessage })
        // Any other model starts over at the QR step.
        viewModel.retryFromResult()
        // For this model, retry goes back to the QR step and clears the entered MAC.
        assertEquals(AddDeviceStep.SCAN_QR to "", viewModel.uiState.value.let { it.step to it.macAddress })

        val unknown = scanned("https://qr.example/not-a-scale")
        // An unknown QR stays on the QR step and sets an error message instead of moving on.
        assertEquals(AddDeviceStep.SCAN_QR to "Unrecognized device QR code", unknown.step to unknown.errorMessage)
    }

    /** The MAC the scanner reports for one advertisement from [address], or null if it scans on. */
    private fun reported(address: String, vararg structures: ByteArray): String? {
        // Enables the default adapter so that start can register a scan callback.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val scanner = BleIvcScanner(RuntimeEnvironment.getApplication())
        var found: String? = null
        // A 30 s timeout, longer than this synchronous check needs. Only the found callback is
        // recorded, and it keeps the last MAC reported.
        scanner.start(30_000, { mac, _ -> found = mac }, {}, {})
        // Concatenates the structures into one payload, as a device would advertise them together.
        val record = ScanRecord.parseFromBytes(structures.fold(ByteArray(0)) { all, next -> all + next })
        // single() also checks that start registered exactly one callback.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice(address), record, -50, 0))
        scanner.stop()
        return found
    }

    /** One advertising data structure: length, type, data. */
    private fun ad(type: Int, vararg data: Int) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data.map { it.toByte() }.toByteArray()

    /**
     * Type 0x09 is the BLE complete local name. Each character code is taken as one byte.
     */
    private fun name(text: String) = ad(0x09, *text.map { it.code }.toIntArray())

    @Test
    fun scannerTakesTheMacFromManufacturerDataThenServiceDataThenTheAddress() {
        val device = "11:22:33:44:55:66"
        // The last six bytes after the company id, so a longer payload gives its tail.
        assertEquals("1A:2B:3C:4D:5E:FF", reported(device, name("IVC-1"), ad(0xFF, 0xFF, 0xFF, 0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0xFF)))
        // Manufacturer data shorter than six bytes: the service data after its UUID.
        assertEquals("01:02:03:04:05:06", reported(device, name("IVC-1"), ad(0xFF, 0xFF, 0xFF, 1, 2), ad(0x16, 0xE0, 0xFE, 1, 2, 3, 4, 5, 6)))
        // With neither payload, the advertiser's own address is reported.
        assertEquals(device, reported(device, name("IVC-1")))
        // This address with no payload gives no MAC, so the scanner keeps scanning.
        assertNull(reported("02:00:00:00:00:00", name("IVC-1")))
        // A name without the IVC prefix is ignored, even with a usable manufacturer payload.
        assertNull(reported(device, name("MI-1"), ad(0xFF, 0xFF, 0xFF, 1, 2, 3, 4, 5, 6)))
    }
}
