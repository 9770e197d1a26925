/*
 * Checks how AuthRepository, AuthViewModel and CloudFunctionsClient behave under Robolectric
 * against the test backend that the backend rule provides. The client and repository are lazy, so
 * they are built only after the rule has run, and they share one FirebaseAuth instance. The
 * repository writes to an in-memory Room database that belongs to this test instance alone. Each
 * test creates accounts through TestAccounts and drives the code with runSuspending. It then
 * checks the signed-in user, the view model's state, or the error code or message that was thrown.
 */
package com.zenritor.yolofit.auth

import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.zenritor.yolofit.TestAccounts
import com.zenritor.yolofit.TestAccounts.runSuspending
import com.zenritor.yolofit.data.local.AppDatabase
import com.zenritor.yolofit.data.network.CloudFunctionsClient
import com.zenritor.yolofit.data.repository.AuthRepository
import com.zenritor.yolofit.ui.auth.AuthStep
import com.zenritor.yolofit.ui.auth.AuthViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the sign-in jobs rest on, on the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    /**
     * The rule runs before any test body reads the lazy properties, so the client is bound to
     * TestAccounts.baseUrl and the accounts that the rule's backend serves.
     */
    @get:Rule
    val backend = TestAccounts.backend()

    private val auth by lazy { FirebaseAuth.getInstance() }
    private val client by lazy { CloudFunctionsClient(auth, TestAccounts.baseUrl) }
    private val repository by lazy {
        // A fresh in-memory database for each test instance, so no cached profile carries over
        // between tests.
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
        AuthRepository(auth, client, db.userProfileDao())
    }

    /**
     * The block must throw, and the cast makes the test fail with ClassCastException unless the
     * exception is a FirebaseAuthException. Only its error code is returned, for example
     * "ERROR_WRONG_PASSWORD".
     */
    private fun authError(block: suspend () -> Unit): String =
        (assertThrows(Exception::class.java) { runSuspending(block) } as FirebaseAuthException).errorCode

    @Test
    fun signInOrRegisterFallsBack() {
        val existing = TestAccounts.createAccount()
        // Registering an existing email signs in with the same password, or fails as sign-in does.
        runSuspending { repository.signInOrRegister(existing.email, existing.password, preferSignUp = true) }
        // The same uid shows that the sign-up attempt fell back to signing in to the existing
        // account instead of creating a second one.
        assertEquals(existing.uid, auth.currentUser?.uid)
        assertEquals("ERROR_WRONG_PASSWORD", authError { repository.signInOrRegister(existing.email, "Other-pass1", preferSignUp = true) })

        // Signing in to an unknown email registers it; other sign-in errors are not.
        val email = TestAccounts.newEmail()
        runSuspending { repository.signInOrRegister(email, TestAccounts.PASSWORD, preferSignUp = false) }
        assertEquals(email, auth.currentUser?.email)
        // A wrong password is not an unknown-account error, so no registration is attempted and
        // the sign-in error comes back unchanged.
        assertEquals("ERROR_WRONG_PASSWORD", authError { repository.signInOrRegister(existing.email, "Other-pass1", preferSignUp = false) })
        // Any other registration error is rethrown as it is.
        assertEquals("ERROR_WEAK_PASSWORD", authError { repository.signInOrRegister(TestAccounts.newEmail(), "123", preferSignUp = true) })
    }

    @Test
    fun providersRouteTheEmailStep() {
        // The view model shares the repository and auth above, so it sees the account state that
        // the test sets up.
        val viewModel = AuthViewModel(repository, auth)
        // The auth listener's call on registration, which sends the flow back to the email step,
        // runs before the check, as it does at app start.
        shadowOf(Looper.getMainLooper()).idle()
        fun check(email: String) {
            viewModel.onEmailChanged(" $email ")
            viewModel.continueWithEmail()
            TestAccounts.idleUntil { !viewModel.uiState.value.isLoading }
        }
        // An account with a password and Google goes to the password step, to sign in.
        val both = TestAccounts.createAccount(profile = null)
        // Links a Google ID token for the same email, so the account has both a password and a
        // Google provider.
        TestAccounts.call("auth/linkIdp", JSONObject().put("idToken", TestAccounts.googleIdToken(both.email)), both.idToken)
        check(both.email)
        assertEquals(AuthStep.PASSWORD, viewModel.uiState.value.authStep)
        // The account already exists, so no account creation is offered.
        assertFalse(viewModel.uiState.value.shouldCreateAccount)
        assertEquals(both.email, viewModel.uiState.value.emailInput)
    }

    @Test
    fun profileListenerGetsTheDocumentAndItsChanges() {
        val account = TestAccounts.createAccount()
        TestAccounts.signIn(account)
        val names = mutableListOf<String>()
        // The callback appends each display name it receives, so the list keeps the order of
        // delivery.
        repository.startUserProfileListener(onProfileChanged = { names += it.displayName })
        TestAccounts.idleUntil { names.isNotEmpty() }
        // Changes the display name on the server. The listener must then report the new value
        // without being restarted.
        TestAccounts.call("user_update", JSONObject().put("displayName", "Sam"), account.idToken)
        TestAccounts.idleUntil { names.last() == "Sam" }
        // Stopping the listener before the assertion means no later delivery can change the list
        // while it is compared.
        repository.stopUserProfileListener()
        // Exactly two entries: the document once at start and once after the change. A repeated
        // delivery would fail this.
        assertEquals(listOf("Alex Tester", "Sam"), names)
    }

    @Test
    fun cloudFunctionsClientTriesPathAliasesAndKeepsOnlyTheMessage() {
        val account = TestAccounts.createAccount()
        TestAccounts.signIn(account)
        // A 404 moves on to the next spelling: user.get -> user-get -> user_get.
        val reply = runSuspending { client.callFunction("user.get") }
        assertEquals("Alex Tester", reply.getJSONObject("data").getString("displayName"))
        // The last spelling's error is the one reported, as its message alone.
        assertEquals("Function not found: user_nothing", errorMessage { client.callFunction("user-nothing") })
        // Any other error stops at once, so no other spelling is tried.
        assertEquals("Use GET for user-device-list", errorMessage { client.callFunction("user-device-list", "POST") })
        // Signed out, it fails before any request.
        auth.signOut()
        // With no current user the call fails before any request, with the client's own signed-out
        // message.
        assertEquals("用户未登录", errorMessage { client.callFunction("user_get") })
    }

    /**
     * Only an IllegalStateException is accepted, and its message is returned, which may be null.
     */
    private fun errorMessage(block: suspend () -> Unit): String? =
        assertThrows(IllegalStateException::class.java) { runSuspending(block) }.message
}
