/*
 * HTTP failure from executeRequest carrying the status code and server message.
 */
package com.zenritor.yolofit.data.network

internal class FunctionHttpException(
    val statusCode: Int,
    val messageText: String
) : RuntimeException(messageText)
