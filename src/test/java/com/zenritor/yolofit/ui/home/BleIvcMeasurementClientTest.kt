/*
 * Runs BleIvcMeasurementClient against a StandInScale at a fixed MAC and records what its
 * callbacks report. measure starts one client and advances the main looper for a given span of
 * fake time. It then returns the distinct stage sequence, the result and the error as a Run. The
 * tests vary how the scale behaves (weight unit and divisor, impedance segment size, phases where
 * it stops answering, missing impedance or heart rate). They check that the client assembles the
 * same MeasurementUploadData or ends in the right error.
 */
package com.zenritor.yolofit.ui.home

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.zenritor.yolofit.stubs.scale.StandInScale
import com.zenritor.yolofit.stubs.scale.StandInScale.Impedances
import com.zenritor.yolofit.stubs.scale.StandInScale.Phase
import com.zenritor.yolofit.stubs.scale.StandInScale.Segment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleIvcMeasurementClientTest {
    private val mac = "A1:B2:C3:D4:E5:F6"
    /**
     * Every segment gets a distinct value at each frequency: 300 + ordinal × 10 at 20 kHz and 250
     * + ordinal × 10 at 100 kHz. A segment filed under the wrong key would therefore fail the
     * payload check.
     */
    private val impedances = Impedances(
        Segment.entries.associateWith { 300L + it.ordinal * 10 },
        Segment.entries.associateWith { 250L + it.ordinal * 10 }
    )

    private class Run(val stages: List<MeasurementRuntimeStage>, val result: MeasurementUploadData?, val error: String?)

    @Before
    fun bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    private fun measure(seconds: Long = 10, unit: String = "kg"): Run {
        val stages = mutableListOf<MeasurementRuntimeStage>()
        var result: MeasurementUploadData? = null
        var error: String? = null
        BleIvcMeasurementClient(RuntimeEnvironment.getApplication()).start(
            MeasurementProfile(gender = 1, age = 35, heightCm = 178, weightUnit = unit),
            mac.lowercase(),
            { stage, _ -> if (stages.lastOrNull() != stage) stages += stage },
            { result = it },
            { error = it }
        )
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return Run(stages, result, error)
    }

    /**
     * An enum name such as RIGHT_ARM becomes RightArm, giving keys such as z20KhzRightArmEnCode,
     * the same form the server's raw data uses.
     */
    private fun expectedPayload(values: Impedances): Map<String, String> = Segment.entries.flatMap { segment ->
        val name = segment.name.split('_').joinToString("") { it.lowercase().replaceFirstChar(Char::uppercase) }
        listOf("z20Khz${name}EnCode" to "${values.at20kHz[segment]}", "z100Khz${name}EnCode" to "${values.at100kHz[segment]}")
    }.toMap()

    @Test
    fun fullMeasurementGoesThroughEveryStage() {
        val scale = StandInScale.place(mac, 72.35, impedances, heartRate = 68)
        val run = measure()
        // Each stage appears once, in declaration order.
        assertEquals(MeasurementRuntimeStage.entries, run.stages)
        assertNull(run.error)
        val result = run.result!!
        assertEquals(72.35, result.weightKg, 1e-9)
        assertEquals(68, result.heartRate)
        assertEquals(expectedPayload(impedances), result.impedancePayload)
        // A complete measurement has no measurementType.
        assertNull(result.measurementType)
        assertEquals(mac, result.macAddress)
        // The scale received the profile, with pounds false because the unit is kg.
        assertEquals(StandInScale.User(gender = 1, heightCm = 178, age = 35, pounds = false), scale.user)
    }

    @Test
    fun weightIsReadInEveryUnitAndDivisor() {
        for ((unit, divisor) in listOf("kg" to 1, "kg" to 10, "kg" to 20, "kg" to 1000, "lb" to 10, "lb" to 200)) {
            StandInScale.place(mac, 61.35, impedances, 70, weightDivisor = divisor)
            val weight = measure(unit = unit).result!!.weightKg
            // Within the scale's resolution, in kg.
            val resolution = (if (unit == "lb") 1 / 2.2046226218 else 1.0) / divisor
            assertEquals("$unit /$divisor", 61.35, weight, resolution / 2 + 1e-9)
        }
    }

    @Test
    fun impedanceSegmentsAssembleWhateverTheirSize() {
        // 0xFFFFFFFF is the largest unsigned 32-bit value. It must come back as 4294967295, not as
        // a negative number.
        val extreme = Impedances(Segment.entries.associateWith { 0xFFFFFFFFL }, Segment.entries.associateWith { 1L })
        for (segmentBytes in listOf(4, 7, 50)) {
            StandInScale.place(mac, 70.0, extreme, heartRate = 70, segmentBytes = segmentBytes)
            assertEquals("$segmentBytes bytes", expectedPayload(extreme), measure().result!!.impedancePayload)
        }
    }

    @Test
    fun silentStagesEndInTheirErrorOrAPartialResult() {
        // With no scale placed, the run ends after 31 s with the E01 error. Each later phase where
        // the scale falls silent gives its own code.
        assertTrue(measure(seconds = 31).error!!.startsWith("[E01]"))
        StandInScale.place(mac, 70.0, impedances, 70, silentFrom = Phase.WEIGHING)
        assertTrue(measure(seconds = 31).error!!.startsWith("[E02]"))
        StandInScale.place(mac, 70.0, impedances, 70, silentFrom = Phase.FINAL_WEIGHT)
        assertTrue(measure(seconds = 31).error!!.startsWith("[E03]"))

        // Without impedances, waiting 65 s yields a weight-only result with an empty payload
        // instead of an error.
        StandInScale.place(mac, 70.0, impedances = null)
        measure(seconds = 65).result!!.let {
            assertEquals("scale_weight_only", it.measurementType)
            assertTrue(it.impedancePayload.isEmpty())
        }

        // Without a heart rate, the result is still complete apart from it, and is marked
        // no_heart_rate.
        StandInScale.place(mac, 70.0, impedances, heartRate = null)
        measure().result!!.let {
            assertEquals("no_heart_rate", it.measurementType)
            assertNull(it.heartRate)
            assertEquals(expectedPayload(impedances), it.impedancePayload)
        }
        // Falling silent at the heart-rate phase gives the same partial result after 65 s, not an
        // error.
        StandInScale.place(mac, 70.0, impedances, 70, silentFrom = Phase.HEART_RATE)
        assertEquals("no_heart_rate", measure(seconds = 65).result!!.measurementType)
    }
}
