/*
 * Turns an index into contentType(items[index]); an index outside items throws.
 */
package com.zenritor.yolofit.ui.device

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
