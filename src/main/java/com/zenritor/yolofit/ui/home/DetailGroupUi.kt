/*
 * Holds a titled group of detail items shown together.
 */
package com.zenritor.yolofit.ui.home

data class DetailGroupUi(
    val title: String,
    val items: List<DetailItemUi>
)
