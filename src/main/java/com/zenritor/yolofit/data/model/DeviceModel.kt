/*
 * Holds one bound device and derives display labels from nullable name fields, falling back to
 * fixed text.
 */
package com.zenritor.yolofit.data.model

data class DeviceModel(
    val bindingId: String,
    val macAddress: String,
    val bindingTimeMs: Long,
    val deviceAlias: String?,
    val modelId: String?,
    val productNameZh: String?,
    val productNameEn: String?,
    val productModel: String?,
    val algorithmType: String?,
    val connectType: String?,
    val imageFrontView: String?,
    val imageSetupView: String?
) {
    /**
     * The alias comes first; if the alias and English name are both null, the Chinese name is
     * shown.
     */
    val displayName: String
        get() = deviceAlias ?: productNameEn ?: productNameZh ?: "Unnamed device"

    val modelText: String
        get() = productNameEn ?: productNameZh ?: modelId ?: connectType ?: "Unknown"
}
