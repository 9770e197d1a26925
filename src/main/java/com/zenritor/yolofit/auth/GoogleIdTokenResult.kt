/*
 * These are the three outcomes of requestGoogleIdToken, and only Success carries a token.
 */
package com.zenritor.yolofit.auth

sealed interface GoogleIdTokenResult {
    data object Cancelled : GoogleIdTokenResult
    data class Failure(val message: String) : GoogleIdTokenResult
    data class Success(val idToken: String) : GoogleIdTokenResult
}
