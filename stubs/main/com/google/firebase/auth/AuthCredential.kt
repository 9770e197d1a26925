// Stand-ins for Firebase Auth's AuthCredential and the providers that make them: a Google ID token
// (GoogleAuthProvider) or an email and password (EmailAuthProvider).
package com.google.firebase.auth

class AuthCredential internal constructor(
    internal val provider: String,
    internal val email: String? = null,
    internal val password: String? = null,
    internal val idToken: String? = null
)

object GoogleAuthProvider {
    internal const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        require(!idToken.isNullOrBlank() || !accessToken.isNullOrBlank()) { "Must specify an idToken or an accessToken." }
        // Unlike Firebase, whose credential keeps both tokens, this one drops the accessToken.
        return AuthCredential(PROVIDER_ID, idToken = idToken)
    }
}

object EmailAuthProvider {
    internal const val PROVIDER_ID = "password"

    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(PROVIDER_ID, email, password)
}
