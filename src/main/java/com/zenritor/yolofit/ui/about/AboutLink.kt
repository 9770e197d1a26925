package com.zenritor.yolofit.ui.about

/**
 * One entry on the about screen: a titled link with a plain-string type.
 */
private data class AboutLink(
    val title: String,
    val url: String,
    val type: String,
)
