/*
 * Drives the app's sign-in screen through MainActivity against the backend started by
 * TestAccounts. It types and taps as a user would, then checks what the screen shows and what the
 * server or the Room cache holds. Helpers find editable fields by their label and wait up to 10 s
 * for text to appear, because server replies and coroutines finish asynchronously. Each test
 * starts the app with no one signed in; where a test needs an existing account, it creates one on
 * the server directly with TestAccounts.
 */
package com.zenritor.yolofit.auth

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import com.zenritor.yolofit.MainActivity
import com.zenritor.yolofit.TestAccounts
import com.zenritor.yolofit.data.local.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in jobs of issue 3, from the started app's sign-in screen on the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    /**
     * Order 0 starts the backend with no account signed in, before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val backend = TestAccounts.backend()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the semantics tree for up to 10 s, since replies arrive asynchronously; substring lets
     * part of a longer message match.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Requiring a set-text action picks the input field itself rather than another node showing
     * the same label.
     */
    private fun field(label: String): SemanticsMatcher = hasText(label) and hasSetTextAction()

    private fun continueWithEmail(email: String) {
        // Replacing rather than appending clears whatever an earlier step left in the field.
        compose.onNode(field("Email")).performTextReplacement(email)
        compose.onNodeWithText("Continue with Email").performClick()
    }

    private fun enterPassword(password: String) {
        compose.onNode(field("Password")).performTextReplacement(password)
        compose.onNodeWithText("Continue").performClick()
    }

    @Test
    fun checkEmailRoutesByProviders() {
        // A blank email does nothing: Continue stays disabled.
        compose.onNode(field("Email")).performTextInput("   ")
        compose.onNodeWithText("Continue with Email").assertIsNotEnabled()
        // A fresh address unknown to the server leads to the set-password step.
        continueWithEmail(TestAccounts.newEmail())
        waitFor("Set your password")

        compose.onNodeWithContentDescription("Back").performClick()
        // createAccount makes a password account, so the app asks for the password.
        continueWithEmail(TestAccounts.createAccount().email)
        waitFor("Enter your password")

        compose.onNodeWithContentDescription("Back").performClick()
        val googleEmail = TestAccounts.newEmail("google")
        // Signing in with a Google ID token straight at the server makes an account whose only
        // provider is Google, before the app checks the address.
        TestAccounts.call("auth/signInWithIdp", JSONObject().put("idToken", TestAccounts.googleIdToken(googleEmail)))
        continueWithEmail(googleEmail)
        waitFor("Please continue with Google.", substring = true)
        // After telling the user to use Google, the screen stays on the email step.
        compose.onNodeWithText("Continue with Email").assertExists()
    }

    @Test
    fun signUpCreatesAccountAndCachesProfile() {
        val email = TestAccounts.newEmail()
        continueWithEmail(email)
        waitFor("Set your password")
        enterPassword(TestAccounts.PASSWORD)
        waitFor("Personal Info")

        // The screen shows as soon as the account is signed in; user_init, user_get and the Room
        // cache follow.
        TestAccounts.idleUntil { TestAccounts.serverAccount(email).has("userDocument") }
        val server = TestAccounts.serverAccount(email)
        // An account made through the app's email flow has only the password provider.
        assertEquals(listOf("password"), providers(server))
        // The account made through the app has marketingOptIn stored as false in its preferences.
        assertFalse(server.getJSONObject("userDocument").getJSONObject("preferences").getBoolean("marketingOptIn"))
        val cached = { runBlocking {
            // Each check opens its own Room handle on the app's database name and closes it, so
            // idleUntil can rerun the lambda until the cached profile row appears.
            val db = Room.databaseBuilder(compose.activity, AppDatabase::class.java, "yolofit-db").build()
            db.userProfileDao().getUserProfile(server.getString("uid")).first().also { db.close() }
        } }
        TestAccounts.idleUntil { cached() != null }
        assertEquals(email, cached()?.email)
    }

    @Test
    fun signInShowsWrongPasswordThenSignsIn() {
        val account = TestAccounts.createAccount()
        continueWithEmail(account.email)
        waitFor("Enter your password")
        enterPassword("Wrong-pass1")
        // The server's error text is shown, and the Forgot Password? link stays on screen.
        waitFor("The password is invalid or the user does not have a password.")
        compose.onNodeWithText("Forgot Password?").assertExists()

        // The second attempt replaces the wrong password in the same field.
        enterPassword(account.password)
        // The home greeting uses the default Profile's displayName.
        waitFor("Hi, Alex Tester")
    }

    @Test
    fun resetPasswordIsRecorded() {
        val account = TestAccounts.createAccount()
        continueWithEmail(account.email)
        waitFor("Forgot Password?")
        compose.onNodeWithText("Forgot Password?").performClick()
        waitFor("Password reset email sent.")
        // The single tap records exactly one reset for the address.
        assertEquals(1, TestAccounts.serverAccount(account.email).getJSONArray("passwordResets").length())
    }

    @Test
    fun googleSignInCreatesGoogleAccount() {
        // The account is named before tapping Google, so the picker offers it.
        val email = TestAccounts.useGoogleAccount()
        compose.onNodeWithText("Google").performClick()
        waitFor("Personal Info")
        TestAccounts.idleUntil { TestAccounts.serverAccount(email).has("userDocument") }
        val server = TestAccounts.serverAccount(email)
        // Google sign-in through the app leaves google.com as the sole provider.
        assertEquals(listOf("google.com"), providers(server))
        assertEquals(email, server.getJSONObject("userDocument").getString("email"))
    }

    @Test
    fun signOutFromProfileCompletionAndHome() {
        // With a null profile the app opens profile completion, and Back there ends at the sign-in
        // screen.
        TestAccounts.signIn(TestAccounts.createAccount(profile = null))
        waitFor("Personal Info")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Get started with YoloFit")

        TestAccounts.signIn(TestAccounts.createAccount())
        waitFor("Hi, Alex Tester")
        // Sign Out sits at the end of a scrolling column, so it is scrolled into view before the
        // click.
        compose.onNodeWithContentDescription("Me").performClick()
        compose.onNodeWithText("Sign Out").performScrollTo().performClick()
        waitFor("Get started with YoloFit")
    }

    /**
     * Copies the JSON array into a list so assertEquals can compare it.
     */
    private fun providers(server: JSONObject) = server.getJSONArray("providers").let { a -> (0 until a.length()).map { a.getString(it) } }
}
