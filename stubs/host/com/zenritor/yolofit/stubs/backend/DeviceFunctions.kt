// Stand-in for the backend's device functions (user-device-list, user-device-bind with its
// query_model action, user-device-unbind, user-device-updatealias), with the scale models read
// from the catalogue that ships with it (stubs/data/stand-in-backend/scale-models.json).
package com.zenritor.yolofit.stubs.backend

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps each user's device bindings in memory, keyed by uid, and answers every call with a JSON
 * object wrapped under "data". A bind call whose action is query_model matches the QR URL against
 * the catalogue's qrPrefix values and remembers the model it finds for that user. A later bind
 * without that action needs this remembered model, or it fails with 400. It also turns the MAC
 * into colon-separated upper-case pairs, refuses with 409 a MAC bound to another uid, and reuses
 * an existing binding of the same MAC. list, unbind and updateAlias work on the same map, and
 * deleteAll clears both maps for the user.
 */
internal class DeviceFunctions(private val state: BackendState) {
    private class Binding(val bindingId: String, val macAddress: String, val bindingTimeMs: Long, val model: JSONObject) {
        var alias: String? = null
    }

    private val catalogue: List<JSONObject> by lazy {
        val text = resource("scale-models.json")?.let { String(it, Charsets.UTF_8) }
            ?: throw IllegalStateException("stand-in-backend/scale-models.json is not on the class path")
        val models = JSONObject(text).getJSONArray("models")
        (0 until models.length()).map { models.getJSONObject(it) }
    }
    private val bindings = mutableMapOf<String, MutableList<Binding>>()
    private val lastQueriedModel = mutableMapOf<String, JSONObject>()

    fun list(uid: String): JSONObject {
        val devices = bindings[uid].orEmpty().sortedByDescending { it.bindingTimeMs }.map { binding ->
            val model = binding.model
            JSONObject()
                .put("bindingId", binding.bindingId)
                .put("macAddress", binding.macAddress)
                .put("bindingTimeMs", binding.bindingTimeMs)
                .putOpt("deviceAlias", binding.alias)
                .put("modelId", model.getString("modelId"))
                .put("productName", model.getJSONObject("productName"))
                .put("productModel", model.getString("productModel"))
                .put("algorithmType", model.getString("algorithmType"))
                .put("connectType", model.getString("connectType"))
                .put("images", images(model))
        }
        return JSONObject().put("data", JSONObject().put("devices", JSONArray(devices)))
    }

    fun bind(uid: String, body: JSONObject): JSONObject {
        if (body.optString("action") == "query_model") return queryModel(uid, body.optString("qrUrl").trim())
        val mac = normalizeMac(body.optString("macAddress"))
        val model = lastQueriedModel[uid] ?: throw BackendError(400, "Scan the device's QR code first to identify its model")
        val owner = bindings.entries.firstOrNull { (_, list) -> list.any { it.macAddress == mac } }?.key
        if (owner != null && owner != uid) throw BackendError(409, "This device is already bound to another account")
        val list = bindings.getOrPut(uid) { mutableListOf() }
        val binding = list.firstOrNull { it.macAddress == mac }
            ?: Binding("bind_" + state.randomId(), mac, state.nextTime(), model).also { list += it }
        body.optString("deviceAlias").trim().takeIf { it.isNotEmpty() }?.let { binding.alias = it }
        return JSONObject().put("data", JSONObject().put("bindingId", binding.bindingId).put("macAddress", mac))
    }

    private fun queryModel(uid: String, qrUrl: String): JSONObject {
        if (qrUrl.isBlank()) throw BackendError(400, "qrUrl is required")
        val model = catalogue.firstOrNull { qrUrl.startsWith(it.getString("qrPrefix")) }
            ?: throw BackendError(400, "Unrecognized device QR code")
        lastQueriedModel[uid] = model
        val data = JSONObject()
            .put("id", model.getString("id"))
            .put("modelId", model.getString("modelId"))
            .put("connectType", model.getString("connectType"))
            .put("algorithmType", model.getString("algorithmType"))
            .put("productName", model.getJSONObject("productName"))
            .put("productModel", model.getString("productModel"))
            .put("images", JSONObject().putOpt("setupView", images(model).optString("setupView").takeIf { it.isNotEmpty() }))
        return JSONObject().put("data", data)
    }

    fun unbind(uid: String, body: JSONObject): JSONObject {
        val mac = normalizeMac(body.optString("macAddress"))
        if (bindings[uid]?.removeIf { it.macAddress == mac } != true) throw BackendError(400, "This device is not bound to your account")
        return JSONObject().put("data", JSONObject().put("macAddress", mac))
    }

    fun updateAlias(uid: String, body: JSONObject): JSONObject {
        val mac = normalizeMac(body.optString("macAddress"))
        val binding = bindings[uid]?.firstOrNull { it.macAddress == mac } ?: throw BackendError(400, "This device is not bound to your account")
        binding.alias = body.optString("deviceAlias").trim().takeIf { it.isNotEmpty() }
        return JSONObject().put("data", JSONObject().put("macAddress", mac).putOpt("deviceAlias", binding.alias))
    }

    fun deleteAll(uid: String) {
        bindings.remove(uid)
        lastQueriedModel.remove(uid)
    }

    /** Catalogue image names become URLs of this server. */
    private fun images(model: JSONObject): JSONObject {
        val names = model.optJSONObject("images") ?: return JSONObject()
        val urls = JSONObject()
        for (key in names.keys()) urls.put(key, "${state.baseUrl}/files/catalogue/${names.getString(key)}")
        return urls
    }

    private fun normalizeMac(raw: String): String {
        val hex = raw.trim().replace(":", "").replace("-", "").uppercase()
        if (!Regex("[0-9A-F]{12}").matches(hex)) throw BackendError(400, "Invalid MAC address: $raw")
        return hex.chunked(2).joinToString(":")
    }

    companion object {
        fun resource(name: String): ByteArray? =
            DeviceFunctions::class.java.getResourceAsStream("/stand-in-backend/$name")?.use { it.readBytes() }
    }
}
