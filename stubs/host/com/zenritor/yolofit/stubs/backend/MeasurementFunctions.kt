// Stand-in for the backend's measurement functions (measurement-bodyindex-calculate,
// measurement_history, measurement_detail, measurement_delete). The scale maker's body-index
// algorithm cannot be had, so the indices come from plain published formulas (BodyIndices below).
package com.zenritor.yolofit.stubs.backend

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Validates the rawdata numbers, which may arrive as numbers or numeric strings. It requires all
 * ten impedance keys or none of them, builds a BodyIndices from the values and stores the record
 * under a random "m_" id, per user and in insertion order. history lists records newest-measured
 * first. With updatedAfterMs it returns every record changed after that time, deleted ones reduced
 * to id, updatedAtMs and isDeleted; without it, deleted records are left out. delete only flags a
 * record and moves its updatedAtMs to state.nextTime(), and detail and delete reject flagged or
 * unknown ids. BodyIndices works out every index once, at construction. It clamps body fat to 3–60
 * % before taking fat-free mass from it, and the levels and the body-type code from 1 to 9 follow
 * from those values.
 */
internal class MeasurementFunctions(private val state: BackendState) {
    private val records = mutableMapOf<String, MutableMap<String, JSONObject>>()

    fun calculate(uid: String, body: JSONObject): JSONObject {
        val raw = body.optJSONObject("rawdata") ?: throw BackendError(400, "rawdata is required")
        val weight = number(raw.opt("weightKg"))?.takeIf { it > 0 && it < 400 }
            ?: throw BackendError(400, "rawdata.weightKg must be a weight in kg")
        val height = number(raw.opt("heightCm"))?.takeIf { it in 50.0..250.0 }
            ?: throw BackendError(400, "rawdata.heightCm must be a height in cm")
        val age = number(raw.opt("age"))?.toInt()?.takeIf { it in 1..120 }
            ?: throw BackendError(400, "rawdata.age must be an age in years")
        val sex = number(raw.opt("sex"))?.toInt() ?: throw BackendError(400, "rawdata.sex is required")
        val present = BodyIndices.IMPEDANCE_KEYS.filter { raw.has(it) }
        if (present.isNotEmpty() && present.size < BodyIndices.IMPEDANCE_KEYS.size) {
            throw BackendError(400, "Incomplete impedance data: missing ${(BodyIndices.IMPEDANCE_KEYS - present.toSet()).joinToString()}")
        }
        val impedances = present.associateWith { key ->
            number(raw.opt(key))?.takeIf { it > 0 } ?: throw BackendError(400, "Invalid impedance $key")
        }
        val heartRate = number(raw.opt("heartRate"))?.toInt()?.takeIf { it > 0 }
        val indices = BodyIndices(weight, height, age, sex == 1, impedances.takeIf { it.isNotEmpty() }, heartRate)

        val now = state.nextTime()
        val id = "m_" + state.randomId()
        val record = JSONObject()
            .put("id", id)
            .put("measuredAtMs", number(body.opt("createdAt"))?.toLong() ?: now)
            .put("localTimeMs", number(body.opt("localTime"))?.toLong() ?: now)
            .put("createdAtMs", now)
            .put("updatedAtMs", now)
            .putOpt("macAddress", body.optString("macAddress").takeIf { it.isNotBlank() && it != "null" })
            .putOpt("connectType", body.optString("connectType").takeIf { it.isNotBlank() && it != "null" })
            .putOpt("algorithmType", body.optString("algorithmType").takeIf { it.isNotBlank() && it != "null" })
            .putOpt("measurementType", body.optString("measurementType").takeIf { it.isNotBlank() && it != "null" })
            .put("weight", round(weight, 2))
            .putOpt("heartRate", heartRate)
            .put("calculatedData", indices.calculatedData())
            .put("Data", indices.dataItems())
            .put("aiAnalysis", JSONObject().put("en", indices.analysisEn()))
        records.getOrPut(uid) { linkedMapOf() }[id] = record
        return JSONObject().put("docId", id)
    }

    fun history(uid: String, query: Map<String, String>): JSONObject {
        val after = query["updatedAfterMs"]?.let { it.toLongOrNull() ?: throw BackendError(400, "updatedAfterMs must be a number") }
        val limit = query["limit"]?.takeIf { it != "all" }?.let { it.toIntOrNull() ?: throw BackendError(400, "limit must be a number or all") }
        val all = records[uid]?.values.orEmpty()
        val selected = if (after != null) {
            all.filter { it.getLong("updatedAtMs") > after }
        } else {
            all.filter { !it.optBoolean("isDeleted") }
        }.sortedByDescending { it.getLong("measuredAtMs") }
        val items = selected.let { if (limit != null) it.take(limit) else it }.map { record ->
            if (record.optBoolean("isDeleted")) {
                JSONObject().put("id", record.getString("id")).put("updatedAtMs", record.getLong("updatedAtMs")).put("isDeleted", true)
            } else {
                record
            }
        }
        return JSONObject().put("data", JSONObject().put("measurements", JSONArray(items)))
    }

    fun detail(uid: String, body: JSONObject): JSONObject {
        val record = live(uid, body.optString("id"))
        return JSONObject().put("data", record)
    }

    fun delete(uid: String, body: JSONObject): JSONObject {
        val record = live(uid, body.optString("measurementId"))
        record.put("isDeleted", true).put("updatedAtMs", state.nextTime())
        return JSONObject().put("data", JSONObject().put("id", record.getString("id")).put("isDeleted", true))
    }

    fun deleteAll(uid: String) {
        records.remove(uid)
    }

    private fun live(uid: String, id: String): JSONObject {
        if (id.isBlank()) throw BackendError(400, "A measurement id is required")
        return records[uid]?.get(id)?.takeIf { !it.optBoolean("isDeleted") }
            ?: throw BackendError(400, "Measurement not found: $id")
    }

    private fun number(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }
}

private fun round(value: Double, decimals: Int): Double {
    var factor = 1.0
    repeat(decimals) { factor *= 10 }
    return Math.round(value * factor) / factor
}

/**
 * Body indices from weight, height, age, sex and, when the scale measured them, the ten segment
 * impedances (read as ohms) and the heart rate:
 * - BMI: weight / height² (WHO ranges);
 * - body fat: with impedances, fat-free mass by Sun et al. (2003) from the hand-to-foot resistance
 *   (right arm + trunk + right leg, the geometric mean of the 20 and 100 kHz values); without them,
 *   Deurenberg et al. (1991) from BMI, age and sex;
 * - body water: 73 % of fat-free mass (Pace & Rathbun); skeletal muscle: Janssen et al. (2000);
 * - BMR: Katch-McArdle from fat-free mass with impedances, Mifflin-St Jeor without;
 * - body type: the 3 x 3 grid of body-fat level by fat-free-mass-index level;
 * - segments: lean mass shared out by typical segment shares, each limb weighted by its pair's mean
 *   impedance over its own; fat mass by typical shares; both also as % of the standard for a BMI of 22
 *   and a standard body fat (15 % men, 25 % women).
 */
internal class BodyIndices(
    private val weight: Double,
    private val height: Double,
    private val age: Int,
    private val male: Boolean,
    private val impedances: Map<String, Double>?,
    private val heartRate: Int?
) {
    private val sex = if (male) 1 else 0
    private val heightM = height / 100
    private val bmi = weight / (heightM * heightM)
    private val resistance = impedances?.let { z ->
        listOf("RightArm", "Trunk", "RightLeg").sumOf { segmentImpedance(z, it) }
    }
    private val fatFreeMass: Double
    private val bodyFat: Double

    init {
        val bodyFatRaw = if (resistance != null) {
            val index = height * height / resistance
            val ffm = if (male) {
                -10.678 + 0.262 * weight + 0.652 * index + 0.015 * resistance
            } else {
                -9.529 + 0.168 * weight + 0.696 * index + 0.016 * resistance
            }
            (weight - ffm) / weight * 100
        } else {
            1.2 * bmi + 0.23 * age - 10.8 * sex - 5.4
        }
        bodyFat = bodyFatRaw.coerceIn(3.0, 60.0)
        fatFreeMass = weight * (1 - bodyFat / 100)
    }

    private val fatMass = weight - fatFreeMass
    private val water = if (resistance != null) 0.73 * fatFreeMass / weight * 100 else null
    private val skeletalMuscle = resistance?.let { 0.401 * height * height / it + 3.825 * sex - 0.071 * age + 5.102 }
    private val bmr = if (resistance != null) 370 + 21.6 * fatFreeMass else 10 * weight + 6.25 * height - 5 * age + if (male) 5 else -161
    private val fatLevel = level(bodyFat, if (male) listOf(10.0, 20.0, 25.0) else listOf(20.0, 30.0, 35.0))
    private val ffmi = fatFreeMass / (heightM * heightM)
    private val muscleLevel = level(ffmi, if (male) listOf(17.0, 20.0) else listOf(14.0, 17.0))
    // Codes 1-9: rows high, standard, low fat; columns low, standard, high fat-free mass index.
    private val bodyType = (if (fatLevel >= 3) 0 else if (fatLevel == 2) 3 else 6) + muscleLevel
    private val bmiLevel = level(bmi, listOf(18.5, 25.0, 30.0))

    fun calculatedData(): JSONObject = JSONObject()
        .put("bmi", round(bmi, 1))
        .put("bodyFatPercentage", round(bodyFat, 1))
        .put("fatMassKg", round(fatMass, 2))
        .put("fatFreeMassKg", round(fatFreeMass, 2))
        .putOpt("bodyWaterPercentage", water?.let { round(it, 1) })
        .putOpt("skeletalMuscleMassKg", skeletalMuscle?.let { round(it, 2) })
        .put("bmr", Math.round(bmr))
        .put("bodyType", bodyType)
        .putOpt("heartRate", heartRate)

    fun dataItems(): JSONArray {
        val items = JSONArray()
        fun add(name: String, en: String, zh: String, unit: String?, value: Any, explanation: String, level: Int?) {
            items.put(
                JSONObject()
                    .put("name", name)
                    .put("name_i18n", JSONObject().put("en", en).put("zh", zh))
                    .putOpt("unit", unit)
                    .put("value", value)
                    .put("explanation_i18n", JSONObject().put("en", explanation))
                    .putOpt("numberValue", level)
            )
        }
        add("WeightKg", "Weight", "体重", "kg", round(weight, 2), "Your body weight as measured by the scale.", null)
        add("BMI", "BMI", "BMI", null, round(bmi, 1), "Body mass index: weight divided by height squared. 18.5-24.9 is the standard range.", bmiLevel)
        add("BodyFatRate", "Body Fat", "体脂率", "%", round(bodyFat, 1), "The share of your weight that is fat. Standard is ${if (male) "10-20" else "20-30"}% for your sex.", fatLevel)
        add("FatMass", "Fat Mass", "脂肪量", "kg", round(fatMass, 2), "The weight of the fat in your body.", fatLevel)
        add("FatFreeMass", "Fat-Free Mass", "去脂体重", "kg", round(fatFreeMass, 2), "Everything but fat: muscle, bone, organs and water.", null)
        water?.let {
            add("BodyWaterRate", "Body Water", "水分率", "%", round(it, 1), "Total body water as a share of weight. Standard is ${if (male) "50-65" else "45-60"}%.",
                level(it, if (male) listOf(50.0, 65.0) else listOf(45.0, 60.0)))
        }
        skeletalMuscle?.let {
            add("SkeletalMuscleMass", "Skeletal Muscle", "骨骼肌", "kg", round(it, 2), "The muscle attached to your bones, which you train with exercise.",
                level(it / (heightM * heightM), if (male) listOf(10.76) else listOf(6.76)))
        }
        add("BMR", "BMR", "基础代谢", "kcal/day", Math.round(bmr), "Basal metabolic rate: the energy your body uses at rest in a day.", null)
        items.put(
            JSONObject()
                .put("name", "BodyType")
                .put("name_i18n", JSONObject().put("en", "Body Type").put("zh", "体型"))
                .put("value", bodyType)
                .put("value_i18n", JSONObject().put("en", BODY_TYPES[bodyType - 1].first).put("zh", BODY_TYPES[bodyType - 1].second))
                .put("explanation_i18n", JSONObject().put("en", "Your body type from your body fat and your fat-free mass for your height."))
                .put("numberValue", bodyType)
        )
        heartRate?.let {
            add("HeartRate", "Heart Rate", "心率", "bpm", it, "Your resting heart rate. 60-100 bpm is the normal range.", level(it.toDouble(), listOf(60.0, 100.0)))
        }
        impedances?.let { z -> segmentItems(z).forEach { items.put(it) } }
        return items
    }

    private fun segmentItems(z: Map<String, Double>): List<JSONObject> {
        val standardWeight = 22 * heightM * heightM
        val standardFat = if (male) 15.0 else 25.0
        val standardLean = standardWeight * (1 - standardFat / 100)
        val standardFatMass = standardWeight * standardFat / 100
        val weights = SEGMENTS.associate { (segment, leanShare, _) ->
            val pairMean = when {
                segment.endsWith("Arm") -> (segmentImpedance(z, "LeftArm") + segmentImpedance(z, "RightArm")) / 2
                segment.endsWith("Leg") -> (segmentImpedance(z, "LeftLeg") + segmentImpedance(z, "RightLeg")) / 2
                else -> segmentImpedance(z, segment)
            }
            segment to leanShare * pairMean / segmentImpedance(z, segment)
        }
        val leanTotal = 0.92 * fatFreeMass
        val weightSum = weights.values.sum()
        return SEGMENTS.flatMap { (segment, leanShare, fatShare) ->
            val label = segment.replace(Regex("([a-z])([A-Z])"), "$1 $2").lowercase(Locale.ROOT).replaceFirstChar { it.uppercase() }
            val lean = leanTotal * weights.getValue(segment) / weightSum
            val fat = fatMass * fatShare
            val leanRate = lean / (0.92 * standardLean * leanShare) * 100
            val fatRate = fat / (standardFatMass * fatShare) * 100
            listOf(
                segmentItem("${segment}MuscleMass", "$label muscle mass", "kg", round(lean, 2), "Lean mass of your ${label.lowercase()}.", null),
                segmentItem("${segment}MuscleRate", "$label muscle", "%", round(leanRate, 1), "Lean mass of your ${label.lowercase()} as a share of the standard for your height and sex.", level(leanRate, listOf(90.0, 110.0))),
                segmentItem("${segment}FatMass", "$label fat mass", "kg", round(fat, 2), "Fat mass of your ${label.lowercase()}.", null),
                segmentItem("${segment}FatRate", "$label fat", "%", round(fatRate, 1), "Fat mass of your ${label.lowercase()} as a share of the standard for your height and sex.", level(fatRate, listOf(80.0, 160.0)))
            )
        }
    }

    private fun segmentItem(name: String, en: String, unit: String, value: Double, explanation: String, level: Int?) = JSONObject()
        .put("name", name)
        .put("name_i18n", JSONObject().put("en", en))
        .put("unit", unit)
        .put("value", value)
        .put("explanation_i18n", JSONObject().put("en", explanation))
        .putOpt("numberValue", level)

    fun analysisEn(): String {
        val bmiText = listOf("below the standard range", "in the standard range", "above the standard range", "in the obese range")[bmiLevel - 1]
        val fatText = listOf("low", "in the standard range", "high", "very high")[fatLevel - 1]
        val parts = mutableListOf(
            String.format(Locale.US, "You weigh %.1f kg with a BMI of %.1f, %s.", weight, bmi, bmiText),
            String.format(Locale.US, "Your body fat of %.1f%% is %s for %s of your age.", bodyFat, fatText, if (male) "men" else "women"),
            "Your body type is ${BODY_TYPES[bodyType - 1].first.lowercase(Locale.ROOT)}.",
            "Your body uses about ${Math.round(bmr)} kcal a day at rest."
        )
        if (impedances == null) parts += "Stand barefoot on the electrodes for a full body-composition reading."
        heartRate?.let { parts += "Your heart rate was $it bpm." }
        parts += when {
            fatLevel >= 3 -> "Cutting back on sugar and adding regular cardio will help bring your body fat down."
            muscleLevel == 1 -> "Strength training two or three times a week will help you build muscle."
            else -> "Keep up your current routine of balanced meals and regular exercise."
        }
        return parts.joinToString(" ")
    }

    private fun segmentImpedance(z: Map<String, Double>, segment: String): Double =
        Math.sqrt(z.getValue("z20Khz${segment}EnCode") * z.getValue("z100Khz${segment}EnCode"))

    /** 1 below the first bound, 2 below the second, and so on. */
    private fun level(value: Double, bounds: List<Double>): Int = 1 + bounds.count { value >= it }

    companion object {
        val IMPEDANCE_KEYS = listOf("20", "100").flatMap { f ->
            listOf("RightArm", "LeftArm", "Trunk", "RightLeg", "LeftLeg").map { "z${f}Khz${it}EnCode" }
        }
        /** Segment, its typical share of lean mass, its typical share of fat mass. */
        private val SEGMENTS = listOf(
            Triple("LeftArm", 0.055, 0.06),
            Triple("RightArm", 0.055, 0.06),
            Triple("LeftLeg", 0.18, 0.17),
            Triple("RightLeg", 0.18, 0.17),
            Triple("Trunk", 0.45, 0.48)
        )
        private val BODY_TYPES = listOf(
            "Hidden obese" to "隐性肥胖", "Obese" to "肥胖", "Solidly built" to "结实型",
            "Under exercised" to "缺乏运动", "Standard" to "标准", "Standard muscular" to "标准肌肉型",
            "Thin" to "偏瘦", "Thin and muscular" to "偏瘦肌肉型", "Very muscular" to "肌肉发达"
        )
    }
}
