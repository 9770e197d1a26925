/*
 * Key function that returns null for every item it is given.
 */
package com.zenritor.yolofit.ui.device

internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
