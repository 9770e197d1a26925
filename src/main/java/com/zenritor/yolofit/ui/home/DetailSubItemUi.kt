/*
 * Holds one nested detail row, with its display value and an optional unit.
 */
package com.zenritor.yolofit.ui.home

data class DetailSubItemUi(
    val id: String,
    val rawName: String,
    val name: String,
    val valueText: String,
    val unitText: String?
)
