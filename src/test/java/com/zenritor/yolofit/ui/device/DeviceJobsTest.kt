/*
 * Drives the app's device screens end to end through Compose: listing bound scales, copying,
 * renaming and unbinding one, and adding scales by QR and MAC. It also checks that the QR
 * scanner's camera follows the lifecycle. The signed-in rule runs before the activity launches,
 * and server sets up or changes bindings directly with the account's token. await polls the UI
 * while advancing the main looper's clock, so the app's timers and background server replies both
 * get to run. StandInCamera feeds QR text to the scanner view, and StandInScale places a scale for
 * the BLE scan to find.
 */
package com.zenritor.yolofit.ui.device

import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.Context
import android.hardware.Camera
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import com.zenritor.yolofit.MainActivity
import com.zenritor.yolofit.TestAccounts
import com.zenritor.yolofit.stubs.camera.StandInCamera
import com.zenritor.yolofit.stubs.scale.StandInScale
import com.zenritor.yolofit.ui.home.answerPermissions
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Two model QR codes. From the tests, B201 leads to the Bluetooth scan and W100 to entering a MAC.
 */
private const val B201_QR = "https://qr.yolofit.example/scale/YF-B201/0001"
private const val W100_QR = "https://qr.yolofit.example/scale/YF-W100/0001"

/** The device jobs from the home screen's Devices, on the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeviceJobsTest {
    /**
     * Order 0 signs in before the activity starts (order 1), so the app opens already signed in.
     */
    @get:Rule(order = 0)
    val account = TestAccounts.signedIn()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun server(path: String, body: JSONObject) = TestAccounts.call(path, body, account.account.idToken)

    /**
     * putOpt leaves out a null alias, so the W100 bound without one is listed by its model name.
     */
    private fun bindOnServer(qr: String, mac: String, alias: String? = null) {
        server("user-device-bind", JSONObject().put("action", "query_model").put("qrUrl", qr))
        server("user-device-bind", JSONObject().put("macAddress", mac).putOpt("deviceAlias", alias))
    }

    /**
     * Reads the list straight from the server. optString gives "" for a device with no alias.
     */
    private fun serverAliases(): List<String> {
        val devices = TestAccounts.call("user-device-list", token = account.account.idToken)
            .getJSONObject("data").getJSONArray("devices")
        return (0 until devices.length()).map { devices.getJSONObject(it).optString("deviceAlias") }
    }

    /** Waits (the server answers on other threads; the app's timers run on the main clock). */
    private fun await(text: String) {
        // Up to 300 rounds of 100 ms on the main clock (30 s of app time), plus 10 ms of real
        // sleep each so server threads can answer. On failure it prints the semantics tree before
        // throwing.
        repeat(300) {
            if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            compose.waitForIdle()
            Thread.sleep(10)
        }
        println(compose.onRoot(useUnmergedTree = true).printToString())
        throw AssertionError("\"$text\" never shown")
    }

    private fun click(text: String) {
        await(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Goes through the back dispatcher on the UI thread, as a system back press would.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private fun scanQr(text: String) {
        await("Scan the QR code on your device")
        // The assertion checks that a scanner view accepted the code.
        compose.runOnUiThread { assertTrue(StandInCamera.showQrCode(compose.activity, text)) }
    }

    @Test
    fun seeMyBoundScales() {
        click("Devices")
        await("No devices yet")
        back()
        bindOnServer(B201_QR, "A1:B2:C3:D4:E5:01", "Bathroom")
        bindOnServer(W100_QR, "A1:B2:C3:D4:E5:02")
        click("Devices")
        // Bindings made on the server while the screen was closed appear when it reopens, so the
        // list is fetched on opening.
        await("Bathroom")
        await("YoloFit Weight Scale")
        back()
        // The server drops one, then refuses the session: the list comes from the cache.
        server("user-device-unbind", JSONObject().put("macAddress", "A1:B2:C3:D4:E5:01"))
        // After auth/delete, the server refuses this session, so the next fetch fails.
        server("auth/delete", JSONObject())
        click("Devices")
        // Gives the failing request time to finish, so the checks below see the list after the
        // failure, not before it. That list is the cached one, still showing the unbound Bathroom.
        repeat(20) { ShadowLooper.idleMainLooper(); compose.waitForIdle(); Thread.sleep(50) }
        await("Bathroom")
        await("YoloFit Weight Scale")
    }

    @Test
    fun openCopyRenameAndUnbindAScale() {
        bindOnServer(B201_QR, "A1:B2:C3:D4:E5:03", "Bathroom")
        click("Devices")
        click("Bathroom")
        // Tapping the MAC copies it to the clipboard and shows the app's copy toast.
        click("A1:B2:C3:D4:E5:03")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("A1:B2:C3:D4:E5:03", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithContentDescription("Edit alias").performClick()
        // Only one text field is open while editing, so hasSetTextAction alone finds it.
        compose.onNode(hasSetTextAction()).performTextReplacement("Kitchen")
        compose.onNodeWithContentDescription("Save alias").performClick()
        await("Kitchen")
        // The rename reached the server, not just the screen.
        assertEquals(listOf("Kitchen"), serverAliases())

        click("Remove Device")
        // The unbind needs this confirmation. Afterwards the list and the server are both empty.
        click("Unbind")
        await("No devices yet")
        assertEquals(emptyList<String>(), serverAliases())
    }

    @Test
    fun addABleIvcScaleByQrCode() {
        click("Devices")
        compose.onNodeWithContentDescription("Add").performClick()
        // Grants the camera permission that the QR step requests.
        compose.answerPermissions(grant = true)
        scanQr("https://qr.example/not-a-scale")
        await("Unrecognized device QR code")
        // The rejected code leaves the scanner on: the next code is read at once.
        scanQr(B201_QR)
        await("Device Setup")
        // Bluetooth is switched on first, then the Bluetooth permissions are granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        compose.answerPermissions(grant = true)
        // Bluetooth on, but no scale in range: the 30 s scan ends in failure, and Retry scans again.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        await("No device found. Please try again.")
        // A scale is now in range, so Retry's new scan finds it and binding succeeds.
        StandInScale.place("C0:FF:EE:00:00:01", weightKg = 70.0)
        click("Retry")
        await("Binding Success")
        click("Done")
        await("IVC-0001")
        // Bound without an alias, the scale shows as IVC-0001 both on screen and on the server.
        assertEquals(listOf("IVC-0001"), serverAliases())
    }

    @Test
    fun theScanStepsCameraRunsOnlyWhileItIsShown() {
        // Registers a camera so the scanner has one to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        click("Devices")
        click("Add first device")
        compose.answerPermissions(grant = true)
        await("Scan the QR code on your device")
        val camera = StandInCamera.findScanner(compose.activity.window.decorView)!!.barcodeView
        assertNotNull(camera.cameraInstance)
        // Going from RESUMED down to STARTED releases the camera, and RESUMED opens it again.
        // Leaving the step with back releases it for good.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.waitForIdle()
        assertNull(camera.cameraInstance)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertNotNull(camera.cameraInstance)
        back()
        await("Devices")
        assertNull(camera.cameraInstance)
    }

    @Test
    fun addAnotherModelByMac() {
        click("Devices")
        click("Add first device")
        compose.answerPermissions(grant = true)
        scanQr(W100_QR)
        // This model lists found device names instead of scanning for a scale.
        await("YoloFit Weight Scale 01")
        click("Bind Device")
        // Binding without a MAC shows this prompt instead of calling the server.
        await("Please enter MAC address")
        // Each field is found by its label text, since there are two text fields on screen.
        compose.onNode(hasSetTextAction() and hasText("MAC Address")).performTextInput("A1:B2:C3:D4:E5:04")
        compose.onNode(hasSetTextAction() and hasText("Alias (optional)")).performTextInput("Hallway")
        click("Bind Device")
        await("Binding Success")
        click("Done")
        await("Hallway")
        assertEquals(listOf("Hallway"), serverAliases())
    }
}
