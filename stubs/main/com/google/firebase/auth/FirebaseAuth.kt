// Stand-in for Firebase Auth's FirebaseAuth (firebase-auth), with only the members the app calls.
// Accounts and ID tokens live on the stand-in backend server; the signed-in user is kept in the
// app's shared preferences, as Firebase keeps it, so it survives a restart of the app.
package com.google.firebase.auth

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.BackendCallException
import com.google.firebase.FirebaseApp
import com.google.firebase.StandInBackendCall
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class FirebaseAuth private constructor(val app: FirebaseApp) {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val store = app.applicationContext.getSharedPreferences("com.google.firebase.auth.api.Store", Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = store.getString("user", null)?.let { FirebaseUser(this, JSONObject(it)) }
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        signIn("auth/signIn", JSONObject().put("email", email).put("password", password))

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        signIn("auth/signUp", JSONObject().put("email", email).put("password", password))

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = when (credential.provider) {
        GoogleAuthProvider.PROVIDER_ID -> signIn("auth/signInWithIdp", JSONObject().put("idToken", credential.idToken))
        else -> signIn("auth/signIn", JSONObject().put("email", credential.email).put("password", credential.password))
    }

    /** The server records the request and prints the link, as no mail is sent. */
    fun sendPasswordResetEmail(email: String): Task<Void?> =
        call("auth/sendPasswordReset", JSONObject().put("email", email), null) { null }

    fun signOut() {
        updateCurrentUser(null)
    }

    /** Like Firebase, the listener is also called once right after it is added. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        StandInBackendCall.runOnMain { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    private fun signIn(path: String, body: JSONObject): Task<AuthResult> = call(path, body, null) { reply ->
        val user = FirebaseUser(this, reply)
        updateCurrentUser(user)
        AuthResult(user)
    }

    internal fun <T> call(path: String, body: JSONObject, token: String?, onReply: (JSONObject) -> T): Task<T> =
        StandInBackendCall.call(app, path, body, token, ::toAuthException, onReply)

    /** Keeps the signed-in user; a sign-in or a sign-out tells the listeners. */
    internal fun updateCurrentUser(user: FirebaseUser?) {
        val changed = user != null || currentUser != null
        currentUser = user
        if (user == null) store.edit().remove("user").apply() else saveUser(user)
        if (changed) listeners.forEach { listener -> StandInBackendCall.runOnMain { listener.onAuthStateChanged(this) } }
    }

    internal fun saveUser(user: FirebaseUser) {
        store.edit().putString("user", user.state.toString()).apply()
    }

    companion object {
        private var instance: FirebaseAuth? = null

        @JvmStatic
        fun getInstance(): FirebaseAuth = synchronized(this) {
            val app = FirebaseApp.getInstance()
            instance?.takeIf { it.app === app } ?: FirebaseAuth(app).also { instance = it }
        }

        /**
         * Network failures become a FirebaseAuthException with ERROR_NETWORK_REQUEST_FAILED here,
         * whereas Firebase Auth reports them as a FirebaseNetworkException.
         */
        internal fun toAuthException(error: Exception): Exception = when (error) {
            is FirebaseAuthException -> error
            is BackendCallException -> FirebaseAuthException(error.code ?: "ERROR_INTERNAL_ERROR", error.message.orEmpty())
            is java.io.IOException -> FirebaseAuthException(
                "ERROR_NETWORK_REQUEST_FAILED",
                "A network error (such as timeout, interrupted connection or unreachable host) has occurred."
            )
            else -> error
        }

        internal fun providersOf(json: JSONObject): List<String> {
            val array = json.optJSONArray("providers") ?: JSONArray()
            return (0 until array.length()).map { array.getString(it) }
        }
    }
}
