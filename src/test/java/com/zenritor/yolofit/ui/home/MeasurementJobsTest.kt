/*
 * Measurement tests on the started app, with the scale played by StandInScale. MeasurementAppTest
 * signs in an account with a chosen weight unit. Before the activity starts, it binds a new MAC on
 * the server and seeds one measurement from two days ago. Tests click Measure, answer the runtime
 * permission request by handing a result back to the activity, and step the main looper by hand so
 * the app's and the scale's timers advance. Results are checked on screen, in the server history
 * and in the app's Room database. MeasurementCannotStartTest instead hosts MeasurementFlowScreen
 * alone to walk through its error panels.
 */
package com.zenritor.yolofit.ui.home

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.room.Room
import com.google.firebase.auth.FirebaseAuth
import com.zenritor.yolofit.MainActivity
import com.zenritor.yolofit.TestAccounts
import com.zenritor.yolofit.data.local.AppDatabase
import com.zenritor.yolofit.data.model.DeviceModel
import com.zenritor.yolofit.data.model.UserProfile
import com.zenritor.yolofit.data.network.CloudFunctionsClient
import com.zenritor.yolofit.data.repository.MeasurementRepository
import com.zenritor.yolofit.stubs.scale.StandInScale
import com.zenritor.yolofit.stubs.scale.StandInScale.Impedances
import com.zenritor.yolofit.stubs.scale.StandInScale.Segment
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Ten raw impedance entries, two per segment. Segment i gives 380 + 20i under its z20Khz key and
 * 340 + 20i under its z100Khz key, e.g. Trunk (i = 2) gives 420 and 380.
 */
private val RAW_IMPEDANCES = listOf("RightArm", "LeftArm", "Trunk", "RightLeg", "LeftLeg").flatMapIndexed { i, segment ->
    listOf("z20Khz${segment}EnCode" to 380 + 20 * i, "z100Khz${segment}EnCode" to 340 + 20 * i)
}

/**
 * Checks once without waiting, and the whole text must match, unlike waitForText's substring mode.
 */
fun AndroidComposeTestRule<*, *>.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** Waits while the server answers on other threads and the app's and scale's timers run on the main clock. */
fun AndroidComposeTestRule<*, *>.await(text: String) {
    // At most 300 rounds of 50 ms of main-clock time, or 15 s of app time. Each round also sleeps
    // 5 ms of real time so server threads get a chance to answer.
    repeat(300) {
        if (shows(text)) return
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        waitForIdle()
        Thread.sleep(5)
    }
    throw AssertionError("\"$text\" never shown")
}

/** Answers the screen's permission request as the user would, through the system's result. */
fun AndroidComposeTestRule<*, out ComponentActivity>.answerPermissions(grant: Boolean) {
    // waitForIdle lets the screen issue its request first. nextStartedActivityForResult then takes
    // that intent, and the !! fails the test if it carries no permission names.
    waitForIdle()
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    // A grant is also recorded on the application, so later permission checks match the result
    // delivered.
    if (grant) shadowOf(activity.application).grantPermissions(*names)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val answer = Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
    runOnUiThread { shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer) }
}

/** Measurements from home, in the started app on the stand-in backend with a bound stand-in scale. */
abstract class MeasurementAppTest(weightUnit: String) {
    @get:Rule(order = 0)
    val account = TestAccounts.signedIn(TestAccounts.Profile(weightUnit = weightUnit))

    lateinit var seededId: String

    // The server binds a MAC to one account only, and every test makes a new account.
    val mac = "C0:FF:EE" + String.format(Locale.US, "%06X", (System.nanoTime() / 1000) and 0xFFFFFF).chunked(2).joinToString("") { ":$it" }

    // A bound B201 and one measurement two days old on the server before the app starts.
    @get:Rule(order = 1)
    val seeded = object : ExternalResource() {
        override fun before() {
            // The first call asks about the QR link's model with action query_model and its answer
            // is not used. The second call binds the MAC.
            server("user-device-bind", JSONObject().put("action", "query_model").put("qrUrl", "https://qr.yolofit.example/scale/YF-B201/0001"))
            server("user-device-bind", JSONObject().put("macAddress", mac))
            // 2 × 86 400 000 ms is two days.
            val time = System.currentTimeMillis() - 2 * 86_400_000L
            val raw = JSONObject().put("weightKg", "70.00").put("heightCm", 175).put("age", 35).put("sex", 1).put("heartRate", 64)
            RAW_IMPEDANCES.forEach { (key, value) -> raw.put(key, value.toString()) }
            // The record's docId is kept so serverDetail can ask for this measurement's details.
            seededId = server("measurement-bodyindex-calculate", JSONObject().put("createdAt", time).put("localTime", time).put("rawdata", raw)).getString("docId")
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Every call carries the account's ID token, so it acts as the signed-in user.
     */
    fun server(path: String, body: JSONObject? = null): JSONObject = TestAccounts.call(path, body, account.account.idToken)

    /**
     * Returns the whole history in the server's order. latestOnServerIsShown takes the first entry
     * as the latest.
     */
    fun serverHistory(): List<JSONObject> = server("measurement_history?limit=all").getJSONObject("data").getJSONArray("measurements")
        .let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    /**
     * Returns the value of the first entry in Data with that name; first throws
     * NoSuchElementException if none matches.
     */
    fun serverDetail(name: String): Double = server("measurement_detail", JSONObject().put("id", seededId)).getJSONObject("data")
        .getJSONArray("Data").let { data -> (0 until data.length()).map { data.getJSONObject(it) } }
        .first { it.getString("name") == name }.getDouble("value")

    /**
     * Waits until the text shows, then clicks the first match. Pass inScroll false for a node
     * outside any scrollable container, such as a dialog button, where performScrollTo cannot
     * work.
     */
    fun click(text: String, inScroll: Boolean = true) {
        compose.await(text)
        compose.onAllNodesWithText(text)[0].apply { if (inScroll) performScrollTo() }.performClick()
    }

    /** The seeded measurement, the latest on home. */
    fun openSeeded(weightText: String) {
        click(weightText)
        compose.await("Measurement Details")
    }
}

@RunWith(RobolectricTestRunner::class)
class MeasurementJobsTest : MeasurementAppTest("kg") {
    /**
     * The stage texts in the order the flow must show them.
     */
    private val stages = listOf("Hold handles, stand barefoot", "Measuring weight", "Measuring body fat", "Measuring heart rate")

    private fun roomWeights(): List<Double> {
        // Opens a second Room connection to the app's database file to read what the app stored,
        // and closes it after each read.
        val db = Room.databaseBuilder(compose.activity, AppDatabase::class.java, "yolofit-db").build()
        return runBlocking { db.measurementDao().getAllMeasurements().first().map { it.weightKg } }.also { db.close() }
    }

    /** Measures, noting the stage texts in turn, until the new measurement's detail opens. */
    private fun measure(kg: String): List<String> {
        val seen = mutableListOf<String>()
        repeat(400) {
            // A stage is added only when it differs from the last one noted, so a stage shown over
            // many rounds is listed once.
            stages.firstOrNull { compose.shows(it) }?.let { if (seen.lastOrNull() != it) seen += it }
            if (compose.shows("Measurement Details")) {
                compose.await(kg)
                return seen
            }
            // At most 400 rounds of 40 ms of main-clock time, or 16 s of app time, before the test
            // fails with the stages seen so far.
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS)
            compose.waitForIdle()
            Thread.sleep(5)
        }
        throw AssertionError("No detail after $seen")
    }

    private fun latestOnServerIsShown(kg: String) {
        // Back from the detail to home. Home must then show the server's newest record: its
        // weight, its body fat with one decimal, and its English analysis text.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        val latest = serverHistory().first()
        compose.await(kg)
        compose.await(String.format(Locale.US, "Body Fat %.1f%%", latest.getJSONObject("calculatedData").getDouble("bodyFatPercentage")))
        compose.await(latest.getJSONObject("aiAnalysis").getString("en"))
    }

    @Test
    fun measureTwiceWithDifferentInputs() {
        // Every segment gets 420 and 380 as its two impedances, with heart rate 66, later shown as
        // "66 bpm".
        StandInScale.place(mac, 72.4, Impedances(Segment.entries.associateWith { 420L }, Segment.entries.associateWith { 380L }), heartRate = 66)
        click("Measure")
        compose.answerPermissions(grant = true)
        // The detail shows the weight with two decimals, home with one.
        assertEquals(stages, measure("72.40 kg"))
        compose.await("66 bpm")
        latestOnServerIsShown("72.4 kg")

        // A heavier reading with higher impedances and no heart rate, so the detail must have no
        // Heart Rate row.
        StandInScale.place(mac, 80.6, Impedances(Segment.entries.associateWith { 520L }, Segment.entries.associateWith { 470L }), heartRate = null)
        click("Measure")
        assertEquals(stages, measure("80.60 kg"))
        assertEquals(false, compose.shows("Heart Rate"))
        latestOnServerIsShown("80.6 kg")
        // The first measurement is still shown after the second one.
        compose.await("72.4 kg")
    }

    @Test
    fun weightOnlyMeasurement() {
        StandInScale.place(mac, 68.2)
        click("Measure")
        compose.answerPermissions(grant = true)
        // No impedances are sent. Once the body-fat stage shows, the main clock jumps 60 s in one
        // step, and the flow then ends with weight alone: no segmental analysis, and type
        // scale_weight_only on the server.
        compose.await("Measuring body fat")
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        compose.await("68.20 kg")
        assertEquals(false, compose.shows("Segmental Analysis"))
        assertEquals("scale_weight_only", serverHistory().first().getString("measurementType"))
        latestOnServerIsShown("68.2 kg")
    }

    @Test
    fun historyComesBackAfterARestart() {
        compose.await("70.0 kg")
        assertEquals(listOf(70.0), roomWeights())
        val raw = JSONObject().put("weightKg", "71.50").put("heightCm", 175).put("age", 35).put("sex", 1)
        server("measurement-bodyindex-calculate", JSONObject().put("rawdata", raw))
        // The second record goes straight to the server, so it only shows after the recreated
        // activity reloads the history. Room then holds both, newest first.
        compose.activityRule.scenario.recreate()
        compose.await("71.5 kg")
        compose.await("70.0 kg")
        assertEquals(listOf(71.5, 70.0), roomWeights())
    }

    @Test
    fun openAndDeleteAMeasurement() {
        openSeeded("70.0 kg")
        // The detail shows the seeded 70.00 kg as "70 kg" and its heart rate as "64 bpm".
        compose.await("70 kg")
        compose.await("64 bpm")
        compose.onNodeWithContentDescription("Delete").performClick()
        // After the toolbar icon, the text "Delete" is the confirm button. It sits outside any
        // scroll, hence inScroll false.
        click("Delete", inScroll = false)
        compose.await("No measurements yet")
        assertEquals(emptyList<JSONObject>(), serverHistory())
        // Deleting removes the record both on the server and in Room.
        assertEquals(emptyList<Double>(), roomWeights())
    }
}

@RunWith(RobolectricTestRunner::class)
class MeasurementInPoundsTest : MeasurementAppTest("lb") {
    @Test
    fun openAMeasurementInLb() {
        openSeeded("154.3 lb")
        compose.await("154.32 lb")
        // 2.20462 lb per kg: the seeded 70 kg shows as 154.3 lb on home and 154.32 lb in the
        // detail. Segment masses are converted the same way, while rates stay percentages.
        compose.await(String.format(Locale.US, "%.2f lb", serverDetail("LeftArmFatMass") * 2.20462))
        compose.await(String.format(Locale.US, "%.2f%%", serverDetail("LeftArmFatRate")))
        // After Muscle is clicked, the left arm shows its muscle mass and rate instead of fat.
        click("Muscle")
        compose.await(String.format(Locale.US, "%.2f lb", serverDetail("LeftArmMuscleMass") * 2.20462))
        compose.await(String.format(Locale.US, "%.2f%%", serverDetail("LeftArmMuscleRate")))
    }
}

/** A measurement that cannot start, on MeasurementFlowScreen as HomeContainer opens it. */
@RunWith(RobolectricTestRunner::class)
class MeasurementCannotStartTest {
    @get:Rule(order = 0)
    val backend = TestAccounts.backend()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private fun device(connectType: String) =
        DeviceModel("b1", "C0:FF:EE:00:00:01", 0L, null, "YF-B201", null, null, null, null, connectType, null, null)

    @Test
    fun errorPanelsAndRetry() {
        // The view model is built by hand, on an in-memory database and the backend's base URL,
        // because the screen is hosted alone without MainActivity.
        val app = compose.activity.application
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        val auth = FirebaseAuth.getInstance()
        val viewModel = MeasurementViewModel(
            MeasurementRepository(app, auth, CloudFunctionsClient(auth, TestAccounts.baseUrl), db.measurementDao(), db.measurementDetailDao())
        )
        // profile and device are Compose state, so assigning them recomposes the screen with the
        // new value before Retry is clicked.
        var profile by mutableStateOf(UserProfile(heightCm = 175, gender = 1, language = "en"))
        var device by mutableStateOf(device("BLE-BROADCAST"))
        // Bluetooth stays on throughout, so the only change between the E07 panel and a started
        // flow is the device's connect type.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        compose.setContent { MeasurementFlowScreen(viewModel, profile, device, {}, {}) }

        // Denied permissions give E01. The next causes follow in turn: E08 with no birth date,
        // then E07 with BLE-BROADCAST, until BLE-IVC reaches the first stage.
        compose.answerPermissions(grant = false)
        compose.await("Connection Failed (E01)")
        compose.onNodeWithText("Retry").performClick()
        // Retry asks for the permissions again instead of starting without them.
        compose.answerPermissions(grant = true)
        compose.await("Profile Incomplete (E08)")
        profile = profile.copy(birthDate = "1990-05-20")
        compose.onNodeWithText("Retry").performClick()
        compose.await("Bluetooth Service Error (E07)")
        device = device("BLE-IVC")
        compose.onNodeWithText("Retry").performClick()
        compose.await("Hold handles, stand barefoot")
    }
}
