/*
 * Keeps a local cache of the signed-in user's body measurements in step with a remote function
 * backend, and turns raw measurement detail JSON into display items. fetchHistory asks for
 * everything changed since a per-user cursor kept in shared preferences, or for the full history.
 * It then patches or replaces the cached rows, moves the cursor forward and answers from the
 * cache. Detail lookups try the cached JSON first and call the backend only when that yields
 * nothing, storing the raw array for later. Submitting and deleting measurements go straight to
 * the backend.
 */
package com.zenritor.yolofit.data.repository

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.zenritor.yolofit.data.local.dao.MeasurementDao
import com.zenritor.yolofit.data.local.dao.MeasurementDetailDao
import com.zenritor.yolofit.data.local.entity.MeasurementDetailEntity
import com.zenritor.yolofit.data.local.entity.MeasurementEntity
import com.zenritor.yolofit.data.model.MeasurementDetailItem
import com.zenritor.yolofit.data.model.MeasurementModel
import com.zenritor.yolofit.data.network.CloudFunctionsClient
import com.zenritor.yolofit.util.UnitConversion
import com.zenritor.yolofit.util.WeightUnit
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class MeasurementRepository(
    private val appContext: Context,
    private val firebaseAuth: FirebaseAuth,
    private val functionsClient: CloudFunctionsClient,
    private val measurementDao: MeasurementDao,
    private val measurementDetailDao: MeasurementDetailDao
) {
    /**
     * Created on first access; holds one sync cursor per user under the key "measurement_cursor_"
     * plus the uid.
     */
    private val syncPrefs by lazy {
        appContext.getSharedPreferences("yolofit_measurement_sync", Context.MODE_PRIVATE)
    }

    /**
     * Takes one snapshot of the DAO flow with first(), then sorts newest first by measuredAtMs and
     * keeps limit rows; with 120 cached rows and limit 50, the newest 50 come back.
     */
    suspend fun loadCachedHistory(limit: Int = 50): List<MeasurementModel> {
        val rows = measurementDao.getAllMeasurements().first().map { it.toModel() }
        return rows.sortedByDescending { it.measuredAtMs }.take(limit)
    }

    suspend fun fetchHistory(
        limit: Int = 50,
        allowCacheFallback: Boolean = false,
        forceFullSync: Boolean = false
    ): List<MeasurementModel> {
        return try {
            val uid = firebaseAuth.currentUser?.uid.orEmpty()
            // A blank uid also yields 0 here, so a signed-out call behaves like a full sync.
            val updatedCursor = if (forceFullSync) 0L else loadUpdatedCursor(uid)
            val endpoint = if (updatedCursor > 0L) {
                "measurement_history?updatedAfterMs=$updatedCursor&limit=all"
            } else {
                "measurement_history?limit=all"
            }
            val response = functionsClient.callFunction(path = endpoint, method = "GET", body = null)
            val data = response.optJSONObject("data") ?: throw Exception("No data")
            val items = data.optJSONArray("measurements") ?: throw Exception("No items")
            val models = mutableListOf<MeasurementModel>()
            val deletedIds = mutableListOf<String>()
            var maxUpdatedAt = updatedCursor
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val itemId = item.optString("id")
                if (itemId.isBlank()) continue
                // A missing or non-positive updatedAtMs falls back to localTimeMs, then
                // measuredAtMs, then createdAtMs; updatedAtMs 0 with localTimeMs 500 gives 500.
                val updatedAtMs = item.optLong("updatedAtMs", 0L).takeIf { it > 0L }
                    ?: if (item.has("localTimeMs")) item.optLong("localTimeMs", 0L)
                    else if (item.has("measuredAtMs")) item.optLong("measuredAtMs", 0L)
                    else item.optLong("createdAtMs", 0L)
                // The cursor is advanced before the deletion check, so deleted entries still move
                // it forward.
                maxUpdatedAt = maxOf(maxUpdatedAt, updatedAtMs)
                val isDeleted = item.optBoolean("isDeleted", false)
                if (isDeleted) {
                    deletedIds.add(itemId)
                    continue
                }
                // Weight comes from the top-level "weight", else from the WeightKg entry of the
                // Data array; an item with neither is skipped and never cached.
                val weight = item.optDouble("weight", Double.NaN).takeIf { !it.isNaN() }
                    ?: bodyIndexNumberValue(item.optJSONArray("Data"), "WeightKg").takeIf { !it.isNaN() }
                    ?: continue
                // Same fallback order as updatedAtMs without it; an item lacking all three keys
                // gets 0.
                val measuredAt = if (item.has("localTimeMs")) item.optLong("localTimeMs", 0L)
                    else if (item.has("measuredAtMs")) item.optLong("measuredAtMs", 0L)
                    else item.optLong("createdAtMs", 0L)
                val aiInsight = item.optJSONObject("aiAnalysis")?.optString("en")?.takeIf { it.isNotBlank() }
                // optDouble with no fallback yields NaN when the key is absent, hence the NaN
                // checks; body fat may end up null.
                val bodyFatPercentage = item.optJSONObject("calculatedData")
                    ?.optDouble("bodyFatPercentage")
                    ?.takeIf { !it.isNaN() }
                    ?: bodyIndexNumberValue(item.optJSONArray("Data"), "BodyFatRate")
                        .takeIf { !it.isNaN() }
                models.add(
                    MeasurementModel(
                        itemId,
                        measuredAt,
                        weight,
                        bodyFatPercentage,
                        aiInsight
                    )
                )
            }
            // Incremental sync patches the cache; a full sync replaces it.
            if (updatedCursor > 0L && !forceFullSync) {
                // In incremental mode, rows missing from the response stay cached; only returned
                // tombstones are removed.
                if (deletedIds.isNotEmpty()) {
                    measurementDao.deleteByIds(deletedIds)
                }
                if (models.isNotEmpty()) {
                    measurementDao.insertMeasurements(models.map { MeasurementEntity.fromModel(it) })
                }
            } else {
                // A full sync clears the cache and inserts every live item, so deleted ones vanish
                // by omission; the sort does not set the read order, since loadCachedHistory sorts
                // again.
                val sorted = models.sortedByDescending { it.measuredAtMs }
                measurementDao.clearAll()
                measurementDao.insertMeasurements(sorted.map { MeasurementEntity.fromModel(it) })
            }
            // The cursor is saved only after the DAO writes finish; if anything throws earlier,
            // the old cursor stays and the next call asks for the same window again. An empty
            // response leaves maxUpdatedAt at the old cursor.
            if (maxUpdatedAt > 0L) {
                saveUpdatedCursor(uid, maxUpdatedAt)
            }
            // Answers from the cache so the result shows the merged state, not just this response.
            loadCachedHistory(limit)
        } catch (error: Exception) {
            // Any failure, including the "No data" and "No items" cases above, returns cached rows
            // only when allowCacheFallback is set; otherwise it is rethrown.
            if (allowCacheFallback) {
                loadCachedHistory(limit)
            } else {
                throw error
            }
        }
    }

    /**
     * Returns the first entry whose name matches and whose value is a number or numeric string;
     * "72.5" gives 72.5, while "abc" keeps the scan going. Callers test for the NaN returned when
     * nothing parses.
     */
    private fun bodyIndexNumberValue(dataArray: JSONArray?, name: String): Double {
        if (dataArray == null) return Double.NaN
        for (index in 0 until dataArray.length()) {
            val item = dataArray.optJSONObject(index) ?: continue
            if (item.optString("name") == name) {
                val raw = item.opt("value")
                val parsed = when (raw) {
                    is Number -> raw.toDouble()
                    is String -> raw.toDoubleOrNull()
                    else -> null
                }
                if (parsed != null) return parsed
            }
        }
        return Double.NaN
    }

    private fun loadUpdatedCursor(uid: String): Long {
        // Without a uid no cursor is read, so the sync starts from scratch.
        if (uid.isBlank()) return 0L
        return syncPrefs.getLong("measurement_cursor_" + uid, 0L)
    }

    private fun saveUpdatedCursor(uid: String, value: Long) {
        // Without a uid nothing is stored, so every signed-out sync stays a full one.
        if (uid.isBlank()) return
        syncPrefs.edit().putLong("measurement_cursor_" + uid, value).apply()
    }

    suspend fun fetchMeasurementDetail(id: String, weightUnit: String): List<MeasurementDetailItem> {
        // An empty cached result means a remote fetch: a missing row, unparsable JSON or only
        // blank-named items all lead there.
        val cached = loadCachedMeasurementDetail(id, weightUnit)
        if (cached.isNotEmpty()) return cached
        return fetchMeasurementDetailRemote(id, weightUnit)
    }

    suspend fun loadCachedMeasurementDetail(
        id: String,
        weightUnit: String
    ): List<MeasurementDetailItem> {
        val cached = measurementDetailDao.getById(id) ?: return emptyList()
        // A JSON parse error becomes an empty list, which sends fetchMeasurementDetail to the
        // backend; its upsert then replaces the bad row.
        return runCatching {
            parseMeasurementDetailItems(JSONArray(cached.dataJson), weightUnit)
        }.getOrDefault(emptyList())
    }

    private suspend fun fetchMeasurementDetailRemote(
        id: String,
        weightUnit: String
    ): List<MeasurementDetailItem> {
        val response = functionsClient.callFunction(
            path = "measurement_detail",
            method = "POST",
            body = mapOf("id" to id)
        )
        // Empty responses are not cached, so a later call tries the backend again.
        val data = response.optJSONObject("data") ?: return emptyList()
        val items = data.optJSONArray("Data") ?: return emptyList()
        // The raw array is stored unconverted, so one cached row serves both kg and lb, with
        // conversion done at parse time.
        val dataJson = items.toString()
        measurementDetailDao.upsert(
            MeasurementDetailEntity(
                id,
                dataJson,
                System.currentTimeMillis()
            )
        )
        return parseMeasurementDetailItems(items, weightUnit)
    }

    private fun parseMeasurementDetailItems(
        items: JSONArray,
        weightUnit: String
    ): List<MeasurementDetailItem> {
        val result = mutableListOf<MeasurementDetailItem>()
        // Item ids join the raw name and the array index, so repeated names stay distinct, as in
        // "WeightKg-0" and "WeightKg-3".
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val rawName = item.optString("name")
            if (rawName.isBlank()) continue
            // The English localized name is preferred; the raw name stays the fallback and the
            // lookup key.
            val name = item.optJSONObject("name_i18n")
                ?.optString("en")
                ?.takeIf { it.isNotBlank() }
                ?: rawName
            val unit = item.optString("unit").takeIf { it.isNotBlank() }
            val displayValue = resolvedDetailDisplayValue(item, rawName, unit, weightUnit)
            val explanation = item.optJSONObject("explanation_i18n")
                ?.optString("en")
                ?.takeIf { it.isNotBlank() }
            val numberValue = detailNumberValueLevel(item)
            result.add(
                MeasurementDetailItem(
                    "$rawName-$i",
                    name,
                    rawName,
                    displayValue.valueText,
                    displayValue.unitText,
                    explanation,
                    numberValue
                )
            )
        }
        return result
    }

    private fun resolvedDetailDisplayValue(
        item: JSONObject,
        rawName: String,
        unit: String?,
        weightUnit: String
    ): DetailDisplayValue {
        // BodyType shows its English localized text with no unit; without that text it falls
        // through to the generic path.
        if (rawName == "BodyType") {
            val bodyTypeValue = item.optJSONObject("value_i18n")
                ?.optString("en")
                ?.takeIf { it.isNotBlank() }
            if (bodyTypeValue != null) {
                return DetailDisplayValue(valueText = bodyTypeValue, unitText = null)
            }
        }

        val metricUnit = normalizedDisplayUnit(unit, rawName)
        // Converts only when the normalized unit is kg and weightUnit is exactly "lb", to two
        // decimals; a non-numeric value falls through to raw text labelled kg.
        if (metricUnit == "kg" && weightUnit == "lb") {
            val kgValue = numberToDouble(item.opt("value"))
            if (kgValue != null) {
                return DetailDisplayValue(
                    valueText = UnitConversion.weightText(
                        kgValue,
                        WeightUnit.LB,
                        2
                    ),
                    unitText = "lb"
                )
            }
        }

        return DetailDisplayValue(
            valueText = rawValueText(item.opt("value")),
            unitText = metricUnit
        )
    }

    /**
     * BMI gets no unit, and kg and kcal are lowercased while other units keep their case. For BMR,
     * "KCAL / Day" lowercases and loses its spaces to "kcal/day", which becomes "kcal".
     */
    private fun normalizedDisplayUnit(unit: String?, rawName: String): String? {
        val trimmedUnit = unit?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (normalizedKey(rawName) == normalizedKey("BMI")) return null

        val normalizedUnit = trimmedUnit.lowercase(Locale.ROOT)
        if (normalizedKey(rawName) == normalizedKey("BMR") &&
            (normalizedUnit.replace(" ", "") == "kcal/day" || normalizedUnit.replace(" ", "") == "kcalperday")
        ) {
            return "kcal"
        }
        if (normalizedUnit == "kg") return "kg"
        if (normalizedUnit == "kcal") return "kcal"
        return trimmedUnit
    }

    private fun numberToDouble(value: Any?): Double? = when (value) {
        null -> null
        is Double -> value
        is Float -> value.toDouble()
        is Int -> value.toDouble()
        is Long -> value.toDouble()
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }

    /**
     * Lowercases and drops everything but letters and digits, so "B.M.I" and "bmi " both match
     * "BMI".
     */
    private fun normalizedKey(raw: String): String {
        return raw.lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
    }

    /**
     * A top-level numberValue wins; otherwise three spellings are tried inside the level object.
     */
    private fun detailNumberValueLevel(item: JSONObject): Int? {
        return intValue(item.opt("numberValue"))
            ?: item.optJSONObject("level")?.let { level ->
                intValue(level.opt("numberValue"))
                    ?: intValue(level.opt("numbervalue"))
                    ?: intValue(level.opt("NumberValue"))
            }
    }

    /**
     * Strings try an integer first, then truncate a decimal, so "3.7" gives 3. Other types go
     * through rawValueText, and object text such as "a=1" yields null.
     */
    private fun intValue(raw: Any?): Int? = when (raw) {
        null -> null
        is Int -> raw
        is Long -> raw.toInt()
        is Number -> raw.toInt()
        is String -> raw.trim().toIntOrNull() ?: raw.trim().toDoubleOrNull()?.toInt()
        else -> rawValueText(raw).toIntOrNull()
    }

    /**
     * The backend delete runs first, so if it throws the cached detail stays; the history cache is
     * not touched here.
     */
    suspend fun deleteMeasurement(id: String) {
        functionsClient.callFunction(
            path = "measurement_delete",
            method = "POST",
            body = mapOf("measurementId" to id)
        )
        measurementDetailDao.deleteById(id)
    }

    suspend fun submitMeasurement(
        weightKg: Double,
        macAddress: String?,
        connectType: String?,
        algorithmType: String?,
        age: Int,
        heightCm: Int,
        gender: Int,
        heartRate: Int?,
        impedancePayload: Map<String, String>,
        measurementType: String?
    ): String? {
        // The same timestamp fills both createdAt and localTime.
        val now = System.currentTimeMillis()
        val uid = firebaseAuth.currentUser?.uid
        // Weight is sent as US-formatted text with two decimals; 72.456 becomes "72.46".
        val rawData = mutableMapOf<String, Any?>(
            "age" to age,
            "heightCm" to heightCm,
            "sex" to gender,
            "weightKg" to String.format(Locale.US, "%.2f", weightKg)
        )
        // Impedance entries are added after the base fields, so a key such as "age" in the payload
        // overrides them.
        impedancePayload.forEach { (key, value) -> rawData[key] = value }
        if (heartRate != null) rawData["heartRate"] = heartRate
        if (!uid.isNullOrBlank()) {
            rawData["uid"] = uid
            rawData["clientUser"] = uid
        }

        // connectType defaults to "BLE-IVC" when not given.
        val payload = mutableMapOf<String, Any?>(
            "createdAt" to now,
            "localTime" to now,
            "macAddress" to macAddress,
            "connectType" to (connectType ?: "BLE-IVC"),
            "algorithmType" to algorithmType,
            "rawdata" to rawData
        )
        if (!uid.isNullOrBlank()) payload["uid"] = uid
        if (!measurementType.isNullOrBlank()) payload["measurementType"] = measurementType

        val response = functionsClient.callFunction(
            path = "measurement-bodyindex-calculate",
            method = "POST",
            body = payload
        )
        // The document id is read from the top level, then from data; null when neither holds a
        // non-blank one.
        val docId = response.optString("docId")
        if (docId.isNotBlank()) return docId
        val data = response.optJSONObject("data")
        return data?.optString("docId")?.takeIf { it.isNotBlank() }
    }

    /**
     * null becomes "--", and whole numbers drop decimals: 5.0 gives "5", 5.456 gives "5.46".
     * Objects list their keys sorted, formatting values recursively, as "a=1, b=2".
     */
    private fun rawValueText(value: Any?): String {
        return when (value) {
            null -> "--"
            is String -> value
            is Number -> {
                val numericValue = value.toDouble()
                if (numericValue % 1.0 == 0.0) {
                    String.format(Locale.US, "%.0f", numericValue)
                } else {
                    String.format(Locale.US, "%.2f", numericValue)
                }
            }
            is JSONObject -> value.keys().asSequence()
                .toList()
                .sorted()
                .joinToString(", ") { key -> "$key=${rawValueText(value.opt(key))}" }
            else -> value.toString()
        }
    }

    /**
     * Value text and optional unit produced by resolvedDetailDisplayValue for one detail item.
     */
    private data class DetailDisplayValue(
        val valueText: String,
        val unitText: String?
    )
}
