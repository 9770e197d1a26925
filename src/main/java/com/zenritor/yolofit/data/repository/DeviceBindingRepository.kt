/*
 * Wraps the "user-device-bind" cloud function for two requests, both sent as POST through
 * CloudFunctionsClient. One looks up a scale model from a QR URL and maps the response's "data"
 * object into ScaleModelInfo. The other binds a device by MAC address and discards the response.
 */
package com.zenritor.yolofit.data.repository

import com.zenritor.yolofit.data.model.ScaleModelInfo
import com.zenritor.yolofit.data.network.CloudFunctionsClient

class DeviceBindingRepository(private val functionsClient: CloudFunctionsClient) {
    suspend fun queryScaleModel(qrUrl: String?): ScaleModelInfo {
        val result = functionsClient.callFunction(
            "user-device-bind",
            "POST",
            mapOf(
                "action" to "query_model",
                "qrUrl" to qrUrl,
            )
        )
        // A response without a "data" object fails here, while absent scalar fields fall back to
        // empty strings from optString.
        val data = result.optJSONObject("data") ?: throw IllegalStateException("Missing model data")
        val name = data.optJSONObject("productName")
        val images = data.optJSONObject("images")
        // The setup image is null when "images" is missing or its value is blank.
        return ScaleModelInfo(
            data.optString("id"),
            data.optString("modelId"),
            data.optString("connectType"),
            data.optString("algorithmType"),
            name?.optString("zh").orEmpty(),
            name?.optString("en").orEmpty(),
            data.optString("productModel"),
            images?.optString("setupView")?.takeIf { it.isNotBlank() }
        )
    }

    suspend fun bindDevice(
        macAddress: String?,
        alias: String?,
    ) {
        val body = mutableMapOf("macAddress" to macAddress)
        // A blank or null alias leaves "deviceAlias" out, so the request sends only "macAddress"
        // and no "action" key.
        if (!alias.isNullOrBlank()) body["deviceAlias"] = alias
        functionsClient.callFunction(
            "user-device-bind",
            "POST",
            body
        )
    }
}
