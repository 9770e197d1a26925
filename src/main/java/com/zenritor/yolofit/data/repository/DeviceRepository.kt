/*
 * Keeps a local device table in step with a remote device list and serves cached rows when the
 * remote list adds nothing new or cannot be read. fetchDevices calls the list function, turns each
 * entry into a model through parseDevice, compares the set of MAC addresses with the cache, and
 * then either returns the cached rows or replaces the whole cache. bindDevice only sends the
 * request, while unbindDevice and updateDeviceAlias call the remote function first and then apply
 * the same change to the local table.
 */
package com.zenritor.yolofit.data.repository

import com.zenritor.yolofit.data.local.dao.DeviceDao
import com.zenritor.yolofit.data.local.entity.DeviceEntity
import com.zenritor.yolofit.data.model.DeviceModel
import com.zenritor.yolofit.data.network.CloudFunctionsClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import org.json.JSONObject

class DeviceRepository(
    private val functionsClient: CloudFunctionsClient,
    private val deviceDao: DeviceDao,
) {
    // -- 本地缓存读取 --

    suspend fun loadCachedDevices(): List<DeviceModel> {
        // Takes only the first emission of the DAO flow, so callers get a one-time snapshot rather
        // than updates.
        return deviceDao.getAllDevices().first().map { it.toModel() }
    }

    suspend fun hasCachedDevices(): Boolean {
        return deviceDao.countDevices() > 0
    }

    suspend fun loadCachedMacAddresses(): Set<String> {
        return deviceDao.getMacAddresses().toSet()
    }

    // -- 远程拉取 + 缓存 --

    suspend fun fetchDevices(): List<DeviceModel> {
        try {
            val response = functionsClient.callFunction(
                "user-device-list",
                "GET",
                null,
            )

            // A missing data object or devices array throws here, and the catch below turns that
            // into the cached list.
            val data = response.optJSONObject("data") ?: throw Exception("No data")
            val devicesArray = data.optJSONArray("devices") ?: throw Exception("No devices")

            val devices = mutableListOf<DeviceModel>()
            for (i in 0 until devicesArray.length()) {
                // Entries that are not objects are skipped, and parseDevice returns null for
                // entries lacking an id or MAC, so those are dropped too.
                val obj = devicesArray.optJSONObject(i) ?: continue
                parseDevice(obj)?.let { devices.add(it) }
            }

            // Check cache validity (same device set → use cache)
            val newMacAddresses = devices.map { it.macAddress }.toSet()
            val cachedMacAddresses = loadCachedMacAddresses()
            // When the MAC set matches, cached rows win even if other fields from the server
            // changed. If both sets are empty, hasCachedDevices is false, so the cache is cleared,
            // an empty list is inserted and an empty list is returned.
            if (newMacAddresses == cachedMacAddresses && hasCachedDevices()) {
                return loadCachedDevices()
            }

            // Replace cache
            deviceDao.clearAll()
            deviceDao.insertDevices(devices.map { DeviceEntity.fromModel(it) })
            return devices
        } catch (e: Exception) {
            // Cancellation stops the caller; any other failure falls back to the cached list
            if (e is CancellationException) throw e
            return loadCachedDevices()
        }
    }

    // -- 绑定 --

    suspend fun bindDevice(macAddress: String, alias: String?) {
        val body = mutableMapOf<String, Any?>("macAddress" to macAddress)
        // The alias key is left out of the body when the alias is null or blank.
        alias?.let { if (it.isNotBlank()) body["deviceAlias"] = it }

        functionsClient.callFunction(
            "user-device-bind",
            "POST",
            body,
        )
    }

    suspend fun unbindDevice(macAddress: String) {
        functionsClient.callFunction(
            "user-device-unbind",
            "POST",
            mapOf("macAddress" to macAddress),
        )
        // If the remote call throws, this deletion never runs and the cached row stays.
        deviceDao.deleteDevice(macAddress)
    }

    suspend fun updateDeviceAlias(macAddress: String, alias: String) {
        functionsClient.callFunction(
            "user-device-updatealias",
            "POST",
            mapOf(
                "macAddress" to macAddress,
                "deviceAlias" to alias,
            ),
        )
        deviceDao.updateAlias(macAddress, alias)
    }

    // -- JSON 解析 --

    private fun parseDevice(json: JSONObject): DeviceModel? {
        // optString yields an empty string for a missing key, so a missing or blank id rejects the
        // whole entry.
        val bindingId = json.optString("bindingId").takeIf { it.isNotBlank() } ?: return null
        val macAddress = json.optString("macAddress").takeIf { it.isNotBlank() } ?: return null

        val productName = json.optJSONObject("productName")
        val images = json.optJSONObject("images")

        return DeviceModel(
            bindingId = bindingId,
            macAddress = macAddress,
            bindingTimeMs = json.optLong("bindingTimeMs"),
            deviceAlias = json.optString("deviceAlias").takeIf { it.isNotBlank() },
            modelId = json.optString("modelId").takeIf { it.isNotBlank() },
            productNameZh = productName?.optString("zh")?.takeIf { it.isNotBlank() },
            productNameEn = productName?.optString("en")?.takeIf { it.isNotBlank() },
            productModel = json.optString("productModel").takeIf { it.isNotBlank() },
            algorithmType = json.optString("algorithmType").takeIf { it.isNotBlank() },
            connectType = json.optString("connectType").takeIf { it.isNotBlank() },
            imageFrontView = images?.optString("frontView")?.takeIf { it.isNotBlank() },
            imageSetupView = images?.optString("setupView")?.takeIf { it.isNotBlank() },
        )
    }
}
