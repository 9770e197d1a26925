// Stand-in for Firebase Auth's FirebaseUser, with only the members the app calls. Each account
// call goes to the stand-in backend server with the user's ID token.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseUser internal constructor(private val auth: FirebaseAuth, reply: JSONObject) {
    /** The account as the server last described it: uid, email, providers and the ID token. */
    @Volatile
    internal var state: JSONObject = reply
        private set

    val uid: String
        get() = state.getString("uid")

    val email: String?
        get() = state.optString("email").takeIf { it.isNotEmpty() }

    /** As in Firebase, the first entry is the Firebase user itself, then one per linked provider. */
    val providerData: List<UserInfo>
        get() = (listOf("firebase") + FirebaseAuth.providersOf(state)).map { providerId -> ProviderUserInfo(providerId) }

    private val idToken: String
        get() = state.getString("idToken")

    /** The token the server issued at sign-in; it stays valid until the account is deleted. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        if (forceRefresh) accountCall("auth/lookup", JSONObject()) { GetTokenResult(idToken) } else Tasks.forResult(GetTokenResult(idToken))

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
        // Firebase also links email and password credentials; this stub throws
        // IllegalArgumentException for any credential that is not Google's.
        require(credential.provider == GoogleAuthProvider.PROVIDER_ID) { "Only Google credentials can be linked" }
        return accountCall("auth/linkIdp", JSONObject().put("idToken", credential.idToken)) { AuthResult(this) }
    }

    fun unlink(provider: String): Task<AuthResult> =
        accountCall("auth/unlink", JSONObject().put("providerId", provider)) { AuthResult(this) }

    fun reauthenticate(credential: AuthCredential): Task<Void?> {
        val body = JSONObject()
            .put("providerId", credential.provider)
            .putOpt("email", credential.email)
            .putOpt("password", credential.password)
            .putOpt("idToken", credential.idToken)
        return accountCall("auth/reauthenticate", body) { null }
    }

    /** The new email applies only once the verification link the server prints is followed. */
    fun verifyBeforeUpdateEmail(newEmail: String): Task<Void?> =
        auth.call("auth/verifyBeforeUpdateEmail", JSONObject().put("newEmail", newEmail), idToken) { null }

    fun updatePassword(password: String): Task<Void?> =
        accountCall("auth/updatePassword", JSONObject().put("password", password)) { null }

    fun reload(): Task<Void?> = accountCall("auth/lookup", JSONObject()) { null }

    /** Deletes the account on the server and signs it out. */
    fun delete(): Task<Void?> = auth.call("auth/delete", JSONObject(), idToken) {
        if (auth.currentUser?.uid == uid) auth.updateCurrentUser(null)
        null
    }

    /** A call whose reply is the account's new state, kept here and in the stored user. */
    private fun <T> accountCall(path: String, body: JSONObject, result: () -> T): Task<T> =
        auth.call(path, body, idToken) { reply ->
            state = reply.put("idToken", reply.optString("idToken").ifEmpty { idToken })
            if (auth.currentUser === this) auth.saveUser(this)
            result()
        }

    private class ProviderUserInfo(override val providerId: String) : UserInfo
}
