/*
 * Immutable scale-product record; every field is a required string except setupViewUrl, which may
 * be null.
 */
package com.zenritor.yolofit.data.model

data class ScaleModelInfo(
    val id: String,
    val modelId: String,
    val connectType: String,
    val algorithmType: String,
    val productNameZh: String,
    val productNameEn: String,
    val productModel: String,
    val setupViewUrl: String?
)
