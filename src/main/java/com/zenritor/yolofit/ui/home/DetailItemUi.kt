/*
 * Holds one detail row, with display text, optional unit, explanation, number and nested sub-rows.
 */
package com.zenritor.yolofit.ui.home

data class DetailItemUi(
    val id: String,
    val rawName: String,
    val name: String,
    val valueText: String,
    val unitText: String?,
    val explanation: String?,
    val numberValue: Int?,
    val secondaryItems: List<DetailSubItemUi>
)
