/*
 * Lists the stages of a measurement run, in declared order from WAITING_LINK to UPLOADING.
 */
package com.zenritor.yolofit.ui.home

enum class MeasurementRuntimeStage {
    WAITING_LINK,
    SYNCING_USER,
    MEASURING_WEIGHT,
    MEASURING_IMPEDANCE,
    MEASURING_HEART_RATE,
    UPLOADING
}
