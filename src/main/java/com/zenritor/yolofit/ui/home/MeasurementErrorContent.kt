/*
 * Holds an error code with its title, intro text, solution steps and an isZh flag.
 */
package com.zenritor.yolofit.ui.home

data class MeasurementErrorContent(
    val code: String,
    val title: String,
    val intro: String,
    val solutions: List<String>,
    val isZh: Boolean
)
