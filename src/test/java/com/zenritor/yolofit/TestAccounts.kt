/*
 * Gives Robolectric tests a running backend, ready-made accounts and helpers to wait on
 * asynchronous work. A test declares a Rule, which before each test starts the backend and, if
 * asked, creates an account over HTTP and signs it in through FirebaseAuth. The compose rule must
 * come after it so the app sees that state at launch. All server traffic goes through call, while
 * await, runSuspending and idleUntil keep turning the main looper so callbacks posted there can
 * complete while the test waits.
 */
package com.zenritor.yolofit

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.provider.FirebaseInitProvider
import com.zenritor.yolofit.stubs.backend.StandInBackend
import com.zenritor.yolofit.stubs.google.StandInCredentialManagerService
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Test support: the stand-in backend, and an account made on it and signed in through the Firebase
 * Auth stand-in before MainActivity starts. Put the rule before the compose rule:
 *
 *     @get:Rule(order = 0) val account = TestAccounts.signedIn()          // home screen
 *     @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
 */
object TestAccounts {
    const val PASSWORD = "Passw0rd1"

    /** displayName, bodyProfile {heightCm, gender 1 = male, birthDate} and preferences. */
    data class Profile(
        val displayName: String = "Alex Tester",
        val heightCm: Int = 175,
        val gender: Int = 1,
        val birthDate: String = "1990-05-20",
        val weightUnit: String = "kg",
        val heightUnit: String = "cm",
        val language: String = "en"
    )

    /**
     * idToken is the one from sign-up and is sent as the bearer token by serverUser; signing in
     * later does not replace it.
     */
    class Account(val email: String, val password: String, val uid: String, val idToken: String)

    /** Starts the backend; signs in a new account (with [profile] complete, or none) if [signIn]. */
    class Rule internal constructor(private val signIn: Boolean, private val profile: Profile?) : ExternalResource() {
        /**
         * Set only when the rule signs in; reading it from a backend() rule throws because it was
         * never initialised.
         */
        lateinit var account: Account
            private set

        /** The signed-in account's user document on the server (user_get). */
        fun serverUser(): JSONObject = call("user_get", JSONObject(), account.idToken).getJSONObject("data")

        override fun before() {
            // Clears a Google account named by useGoogleAccount in an earlier test, so each test
            // starts without one.
            System.clearProperty("yolofit.google.account")
            startBackend()
            // The account is created on the server before signing in, and all of this happens
            // before the next rule launches the activity.
            if (signIn) account = createAccount(profile = profile).also { signIn(it) }
        }
    }

    /** Only the backend (and the Google account picker): the app starts at the sign-in screen. */
    fun backend() = Rule(signIn = false, profile = null)

    /** A signed-in account; with a profile the app starts at home, with null at profile completion. */
    fun signedIn(profile: Profile? = Profile()) = Rule(signIn = true, profile = profile)

    private val counter = AtomicInteger()

    /**
     * nanoTime alone could repeat between two quick calls, so the counter keeps each address
     * unique within the run.
     */
    fun newEmail(name: String = "user"): String = "$name.${System.nanoTime()}.${counter.incrementAndGet()}@example.com"

    /** The app's backend_base_url. */
    val baseUrl: String
        get() = ApplicationProvider.getApplicationContext<android.content.Context>().getString(R.string.backend_base_url)

    /**
     * What the app finds at start-up: the stand-in backend at its URL, the Firebase init provider
     * (which Robolectric does not create by itself) and the Credential Manager system service.
     */
    fun startBackend() {
        StandInBackend.ensureStarted(baseUrl)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        StandInCredentialManagerService.install()
    }

    /**
     * Makes an email account on the server with its user document (user_init, then the complete
     * [profile] unless it is null), without signing in.
     */
    fun createAccount(email: String = newEmail(), password: String = PASSWORD, profile: Profile? = Profile()): Account {
        // The sign-up reply supplies both the idToken used for the next calls and the uid returned
        // below.
        val reply = call("auth/signUp", JSONObject().put("email", email).put("password", password))
        val token = reply.getString("idToken")
        // user_init always runs, so even an account with a null profile has a user document.
        call("user_init", JSONObject().put("marketingOptIn", false), token)
        if (profile != null) {
            // profileComplete is set only here, so a null profile leaves the account without it.
            val body = JSONObject()
                .put("displayName", profile.displayName)
                .put("profileComplete", true)
                .put("bodyProfile", JSONObject().put("heightCm", profile.heightCm).put("gender", profile.gender).put("birthDate", profile.birthDate))
                .put("preferences", JSONObject().put("language", profile.language).put("weightUnit", profile.weightUnit).put("heightUnit", profile.heightUnit))
            call("user_update", body, token)
        }
        return Account(email, password, reply.getString("uid"), token)
    }

    /** Signs the account in through the Firebase Auth stand-in, as the app's own sign-in does. */
    fun signIn(account: Account) {
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(account.email, account.password))
    }

    /** A Google account's ID token from the server, for the app's web client ID. */
    fun googleIdToken(email: String): String {
        // The token is issued for the same client ID the app is built with.
        val audience = ApplicationProvider.getApplicationContext<android.content.Context>().getString(R.string.default_web_client_id)
        return call("google/token", JSONObject().put("email", email).put("audience", audience)).getString("idToken")
    }

    /** Names the Google account that the stand-in account picker offers (a fresh one by default). */
    fun useGoogleAccount(email: String = newEmail("google")): String {
        System.setProperty("yolofit.google.account", email)
        return email
    }

    /** Runs the main looper until the task completes (the stand-ins complete tasks on it). */
    fun <T> await(task: Task<T>): T {
        // idleUntil throws after 10 s, so a task that never completes fails the test here instead
        // of hanging it.
        idleUntil { task.isComplete }
        // A failed task rethrows its own exception rather than failing later on result.
        task.exception?.let { throw it }
        return task.result
    }

    /** Runs a suspending call of the app's code off the main thread, running the main looper meanwhile. */
    fun <T> runSuspending(block: suspend () -> T): T {
        // The block runs on an IO thread because the test thread is the one that must run the main
        // looper; waiting on the block directly would stop the callbacks it depends on.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        idleUntil { result.isCompleted }
        // By now the deferred is complete, so runBlocking returns at once, rethrowing the block's
        // exception if it failed.
        return runBlocking { result.await() }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Each pass idles the main looper and then sleeps 5 ms, so work on other threads, such as
        // HTTP replies, can progress.
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // One last idle runs after the loop; the check then throws if the deadline passed without
        // the condition holding.
        shadowOf(Looper.getMainLooper()).idle()
        check(condition()) { "Condition still not satisfied after 10 s" }
    }

    /** A request to the backend: POST with a body, GET without; a non-2xx reply throws. */
    fun call(path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        // path may carry a query string, as serverAccount passes one.
        val connection = URL("$baseUrl/$path").openConnection() as HttpURLConnection
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            // Without a body the connection keeps its default GET. No Content-Type header is set;
            // the JSON text is sent as bytes.
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Reading responseCode sends the request and waits for the reply.
        val ok = connection.responseCode in 200..299
        // Error replies are read from errorStream, so their text goes into the failure message.
        val text = (if (ok) connection.inputStream else connection.errorStream).use { String(it.readBytes()) }
        check(ok) { "$path: ${connection.responseCode} $text" }
        // Every successful reply must be a JSON object, or JSONObject throws.
        return JSONObject(text)
    }

    /**
     * What the server holds for an email: exists, uid, email, displayName, providers, pendingEmail,
     * pendingEmailLink (follow it to apply the new email), passwordResets, userDocument.
     */
    fun serverAccount(email: String): JSONObject = call("auth/accounts?email=${java.net.URLEncoder.encode(email, "UTF-8")}")
}
