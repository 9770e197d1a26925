/*
 * Holds one bound device's record for local storage and converts it to and from DeviceModel. Both
 * toModel and fromModel copy the same twelve fields by name, with no conversion or defaulting.
 */
package com.zenritor.yolofit.data.local.entity

import com.zenritor.yolofit.data.model.DeviceModel

/**
 * Only macAddress, bindingId and bindingTimeMs are non-null; every descriptive field may be null,
 * and a null passes through both conversions unchanged.
 */
public data class DeviceEntity public constructor(
    val macAddress: String,
    val bindingId: String,
    val bindingTimeMs: Long,
    val deviceAlias: String?,
    val modelId: String?,
    val productNameZh: String?,
    val productNameEn: String?,
    val productModel: String?,
    val algorithmType: String?,
    val connectType: String?,
    val imageFrontView: String?,
    val imageSetupView: String?,
) {

  /**
   * Named arguments keep this mapping correct even though they are not passed in the entity's
   * declared order.
   */
  public fun toModel(): DeviceModel =
      DeviceModel(
          bindingId = bindingId,
          macAddress = macAddress,
          bindingTimeMs = bindingTimeMs,
          deviceAlias = deviceAlias,
          modelId = modelId,
          productNameZh = productNameZh,
          productNameEn = productNameEn,
          productModel = productModel,
          algorithmType = algorithmType,
          connectType = connectType,
          imageFrontView = imageFrontView,
          imageSetupView = imageSetupView,
      )

  public companion object {
    // Any field added to both classes must be mapped here and in toModel alike.
    public fun fromModel(model: DeviceModel): DeviceEntity =
        DeviceEntity(
            bindingId = model.bindingId,
            macAddress = model.macAddress,
            bindingTimeMs = model.bindingTimeMs,
            deviceAlias = model.deviceAlias,
            modelId = model.modelId,
            productNameZh = model.productNameZh,
            productNameEn = model.productNameEn,
            productModel = model.productModel,
            algorithmType = model.algorithmType,
            connectType = model.connectType,
            imageFrontView = model.imageFrontView,
            imageSetupView = model.imageSetupView,
        )
  }
}
