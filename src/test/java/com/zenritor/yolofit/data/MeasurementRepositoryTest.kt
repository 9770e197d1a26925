/*
 * Checks how MeasurementRepository syncs measurement history and details between the cloud
 * functions and Room. Each call to repository() builds a new repository over the same in-memory
 * database. Because of this, the second fetchHistory seeing only changes shows that the sync point
 * outlives the repository object. seed creates server-side measurements with backdated timestamps
 * through the calculate endpoint and returns their document IDs. The tests then compare what
 * fetchHistory and fetchMeasurementDetail return with Room's rows and with the server's raw detail
 * JSON.
 */
package com.zenritor.yolofit.data

import androidx.room.Room
import com.google.firebase.auth.FirebaseAuth
import com.zenritor.yolofit.TestAccounts
import com.zenritor.yolofit.data.local.AppDatabase
import com.zenritor.yolofit.data.network.CloudFunctionsClient
import com.zenritor.yolofit.data.repository.MeasurementRepository
import java.util.Locale
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeasurementRepositoryTest {
    @get:Rule
    val account = TestAccounts.signedIn()

    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()

    private fun repository(baseUrl: String = TestAccounts.baseUrl): MeasurementRepository {
        val auth = FirebaseAuth.getInstance()
        return MeasurementRepository(app, auth, CloudFunctionsClient(auth, baseUrl), db.measurementDao(), db.measurementDetailDao())
    }

    private fun server(path: String, body: JSONObject? = null) = TestAccounts.call(path, body, account.account.idToken)

    /**
     * Backdates by whole days: daysAgo 2 subtracts 2 × 86,400,000 = 172,800,000 ms. All five
     * segments get the same encoded impedances at both frequencies. The server's docId identifies
     * the new measurement.
     */
    private fun seed(kg: Double, daysAgo: Int): String {
        val time = System.currentTimeMillis() - daysAgo * 86_400_000L
        val raw = JSONObject().put("weightKg", kg).put("heightCm", 175).put("age", 35).put("sex", 1)
        listOf("RightArm", "LeftArm", "Trunk", "RightLeg", "LeftLeg").forEach { raw.put("z20Khz${it}EnCode", "400").put("z100Khz${it}EnCode", "360") }
        return server("measurement-bodyindex-calculate", JSONObject().put("createdAt", time).put("localTime", time).put("rawdata", raw)).getString("docId")
    }

    private fun roomIds() = TestAccounts.runSuspending { db.measurementDao().getAllMeasurements().first().map { it.id } }

    @Test
    fun historySyncsAllThenChangesWithTombstonesAndFallsBackToRoom() {
        val a = seed(70.0, 2)
        val b = seed(71.0, 1)
        // History comes back newest first: b (one day old) before a (two days old).
        assertEquals(listOf(b, a), TestAccounts.runSuspending { repository().fetchHistory() }.map { it.id })
        server("measurement_delete", JSONObject().put("measurementId", a))
        val c = seed(72.0, 0)
        // Only the changes since the last sync: c is added, a's tombstone removes it.
        val history = TestAccounts.runSuspending { repository().fetchHistory() }
        assertEquals(listOf(c, b), history.map { it.id })
        // Room holds the same two rows, so the tombstone deleted a locally too, not just from the
        // returned list.
        assertEquals(listOf(c, b), roomIds())
        assertEquals(72.0, history.first().weightKg, 0.0)
        // The English insight is built by the server from the weight, so the newest entry's text
        // starts with its 72.0 kg.
        assertTrue(history.first().aiInsightEn!!.startsWith("You weigh 72.0 kg"))

        val offline = repository("http://127.0.0.1:9")
        // With the server unreachable, allowCacheFallback returns Room's rows. Without it, the
        // same call fails.
        assertEquals(listOf(c, b), TestAccounts.runSuspending { offline.fetchHistory(allowCacheFallback = true) }.map { it.id })
        assertTrue(runCatching { TestAccounts.runSuspending { offline.fetchHistory() } }.isFailure)
    }

    @Test
    fun detailIsParsedCachedAndConvertedToPounds() {
        val id = seed(70.0, 0)
        // The server's raw detail rows, keyed by their name, are what the parsed items are
        // compared against.
        val served = server("measurement_detail", JSONObject().put("id", id)).getJSONObject("data").getJSONArray("Data")
            .let { data -> (0 until data.length()).map { data.getJSONObject(it) } }.associateBy { it.getString("name") }
        val kg = TestAccounts.runSuspending { repository().fetchMeasurementDetail(id, "kg") }.associateBy { it.rawName }
        // The raw name WeightKg becomes the display name "Weight". A whole number is shown as
        // "70", not "70.0".
        assertEquals(listOf("Weight", "70", "kg"), kg.getValue("WeightKg").let { listOf(it.name, it.valueText, it.unitText) })
        assertNull(kg.getValue("BMI").unitText)
        // BMI has no unit, but its numeric value is passed through unchanged.
        assertEquals(served.getValue("BMI").getInt("numberValue"), kg.getValue("BMI").numberValue)
        assertEquals("kcal", kg.getValue("BMR").unitText)
        val bodyType = served.getValue("BodyType").getJSONObject("value_i18n").getString("en")
        // BodyType's text is the English entry of value_i18n, with no unit.
        assertEquals(listOf(bodyType, null), kg.getValue("BodyType").let { listOf(it.valueText, it.unitText) })

        // Deleted on the server, the detail now comes from Room, converted on reading.
        server("measurement_delete", JSONObject().put("measurementId", id))
        // The server copy is deleted, so this detail can only come from the Room rows cached by
        // the first fetch.
        val lb = TestAccounts.runSuspending { repository().fetchMeasurementDetail(id, "lb") }.associateBy { it.rawName }
        // 70 × 2.20462 = 154.3234, formatted with two decimals as "154.32".
        assertEquals(listOf("154.32", "lb"), lb.getValue("WeightKg").let { listOf(it.valueText, it.unitText) })
        val fat = served.getValue("FatMass").getDouble("value")
        assertEquals(String.format(Locale.US, "%.2f", fat * 2.20462), lb.getValue("FatMass").valueText)
        // BodyFatRate is not a mass, so the whole item is identical in kg and lb.
        assertEquals(kg.getValue("BodyFatRate"), lb.getValue("BodyFatRate"))
    }
}
