/*
 * Requests a Google ID token for the activity and passes the outcome to callbacks: the token on
 * success, or the failure message as a toast.
 */
package com.zenritor.yolofit.ui.auth

import android.app.Activity
import com.zenritor.yolofit.auth.GoogleIdTokenResult
import com.zenritor.yolofit.auth.requestGoogleIdToken

suspend fun handleGoogleSignIn(
    activity: Activity,
    webClientId: String,
    onGoogleIdToken: (String) -> Unit,
    onShowToast: (String) -> Unit,
) {
    when (val result = requestGoogleIdToken(activity, webClientId)) {
        is GoogleIdTokenResult.Success -> onGoogleIdToken(result.idToken)
        // A cancelled request runs neither callback.
        GoogleIdTokenResult.Cancelled -> Unit
        is GoogleIdTokenResult.Failure -> onShowToast(result.message)
    }
}
