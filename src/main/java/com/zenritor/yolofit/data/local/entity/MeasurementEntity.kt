/*
 * Holds one measurement's record for local storage and converts it to and from MeasurementModel by
 * copying its five fields by name, unchanged.
 */
package com.zenritor.yolofit.data.local.entity

import com.zenritor.yolofit.data.model.MeasurementModel

/**
 * weightKg is always required, while bodyFatPercentage and aiInsightEn may be null, and a null is
 * carried through both conversions as is.
 */
public data class MeasurementEntity public constructor(
    val id: String,
    val measuredAtMs: Long,
    val weightKg: Double,
    val bodyFatPercentage: Double?,
    val aiInsightEn: String?,
) {

  public fun toModel(): MeasurementModel =
      MeasurementModel(
          id = id,
          measuredAtMs = measuredAtMs,
          weightKg = weightKg,
          bodyFatPercentage = bodyFatPercentage,
          aiInsightEn = aiInsightEn,
      )

  public companion object {
    public fun fromModel(model: MeasurementModel): MeasurementEntity =
        MeasurementEntity(
            id = model.id,
            measuredAtMs = model.measuredAtMs,
            weightKg = model.weightKg,
            bodyFatPercentage = model.bodyFatPercentage,
            aiInsightEn = model.aiInsightEn,
        )
  }
}
