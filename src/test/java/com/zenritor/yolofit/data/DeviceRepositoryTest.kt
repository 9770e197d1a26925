/*
 * Checks how DeviceRepository.fetchDevices reconciles the server's device list with the Room
 * device cache. Each call to repository(baseUrl) builds a new repository over the same in-memory
 * database. The cache therefore persists across calls within a test, while the base URL can point
 * at an unreachable address. The fetch and cached helpers reduce devices to (MAC, alias) pairs, so
 * the assertions compare only those two fields and their order.
 */
package com.zenritor.yolofit.data

import androidx.room.Room
import com.google.firebase.auth.FirebaseAuth
import com.zenritor.yolofit.TestAccounts
import com.zenritor.yolofit.data.local.AppDatabase
import com.zenritor.yolofit.data.network.CloudFunctionsClient
import com.zenritor.yolofit.data.repository.DeviceRepository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceRepositoryTest {
    /**
     * Signs in for the whole test. Its ID token is what the server helper sends.
     */
    @get:Rule
    val account = TestAccounts.signedIn()

    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java).build()

    private fun repository(baseUrl: String = TestAccounts.baseUrl) =
        DeviceRepository(CloudFunctionsClient(FirebaseAuth.getInstance(), baseUrl), db.deviceDao())

    private fun server(path: String, body: JSONObject) = TestAccounts.call(path, body, account.account.idToken)

    /**
     * Binds on the server in two calls: first the model query with the QR URL, then the MAC and
     * alias.
     */
    private fun bindOnServer(mac: String, alias: String) {
        server("user-device-bind", JSONObject().put("action", "query_model").put("qrUrl", "https://qr.yolofit.example/scale/YF-B201/1"))
        server("user-device-bind", JSONObject().put("macAddress", mac).put("deviceAlias", alias))
    }

    private fun fetch(baseUrl: String = TestAccounts.baseUrl) = TestAccounts.runSuspending { repository(baseUrl).fetchDevices() }.map { it.macAddress to it.deviceAlias }
    private fun cached() = TestAccounts.runSuspending { repository().loadCachedDevices() }.map { it.macAddress to it.deviceAlias }

    @Test
    fun fetchKeepsTheCacheForTheSameSetReplacesItOnChangeAndFallsBackToItOnFailure() {
        assertEquals(emptyList<Any>(), fetch())
        bindOnServer("AA:00:00:00:00:01", "One")
        assertEquals(listOf("AA:00:00:00:00:01" to "One"), fetch())
        assertEquals(listOf("AA:00:00:00:00:01" to "One"), cached())

        // The same set of MACs: the cached rows are returned and the server's new alias is not.
        server("user-device-updatealias", JSONObject().put("macAddress", "AA:00:00:00:00:01").put("deviceAlias", "Renamed"))
        // The server now holds "Renamed", but the MAC set is unchanged, so fetchDevices returns
        // the cached rows with "One".
        assertEquals(listOf("AA:00:00:00:00:01" to "One"), fetch())

        // Another device changes the set: the cache takes the server's list, newest first.
        bindOnServer("AA:00:00:00:00:02", "Two")
        // The set changed, so the cache is replaced wholesale. Device 02 was bound last and comes
        // first, and 01 now carries the server's "Renamed" alias.
        val both = listOf("AA:00:00:00:00:02" to "Two", "AA:00:00:00:00:01" to "Renamed")
        assertEquals(both, fetch())
        assertEquals(both, cached())

        // The server unreachable: the cached list.
        server("user-device-unbind", JSONObject().put("macAddress", "AA:00:00:00:00:02"))
        assertEquals(both, fetch("http://127.0.0.1:9"))

        // An empty server list against a filled cache clears it.
        server("user-device-unbind", JSONObject().put("macAddress", "AA:00:00:00:00:01"))
        // An empty server reply counts as a real answer, not a failure, so it also empties the
        // cache.
        assertEquals(emptyList<Any>(), fetch())
        assertEquals(emptyList<Any>(), cached())
    }
}
