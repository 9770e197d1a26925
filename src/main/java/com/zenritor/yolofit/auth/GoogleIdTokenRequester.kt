/*
 * Asks Credential Manager for a Google sign-in credential and turns the outcome into a
 * GoogleIdTokenResult. The picker lists every Google account on the device and does not
 * auto-select one. The returned credential is checked to be a Google ID token before the raw token
 * is taken from it. Exceptions from the request come back as Cancelled or Failure instead of
 * propagating.
 */
package com.zenritor.yolofit.auth

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.util.concurrent.CancellationException

suspend fun requestGoogleIdToken(
    activity: Activity,
    webClientId: String
): GoogleIdTokenResult {
    // The activity is also passed to getCredential, because the picker UI needs an activity
    // context.
    val credentialManager = CredentialManager.create(activity)
    val googleIdOption = GetGoogleIdOption.Builder()
        .setServerClientId(webClientId)
        .setFilterByAuthorizedAccounts(false)
        .setAutoSelectEnabled(false)
        .build()
    val request = GetCredentialRequest.Builder()
        .addCredentialOption(googleIdOption)
        .build()
    return try {
        val response = credentialManager.getCredential(activity, request)
        val credential = response.credential

        // Any other credential type falls through to the generic Failure.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
            val rawToken = googleCredential.idToken
            // A credential that parses but has a blank token gets its own message, so it can be
            // told apart from a type mismatch.
            if (rawToken.isNullOrBlank()) {
                GoogleIdTokenResult.Failure("Google auth failed: empty token.")
            } else {
                GoogleIdTokenResult.Success(rawToken)
            }
        } else {
            GoogleIdTokenResult.Failure("Google auth failed.")
        }
    } catch (_: GetCredentialCancellationException) {
        // This catch has to come before GetCredentialException because it is a subclass of it.
        // Otherwise a dismissed picker would be reported as a Failure.
        GoogleIdTokenResult.Cancelled
    } catch (_: GoogleIdTokenParsingException) {
        GoogleIdTokenResult.Failure("Google auth failed.")
    } catch (error: GetCredentialException) {
        GoogleIdTokenResult.Failure(error.message ?: "Google auth failed.")
    } catch (_: CancellationException) {
        // Coroutine cancellation uses this same class, so a cancelled caller gets Cancelled
        // returned rather than rethrown.
        GoogleIdTokenResult.Cancelled
    } catch (error: Exception) {
        GoogleIdTokenResult.Failure(error.message ?: "Google auth failed.")
    }
}
