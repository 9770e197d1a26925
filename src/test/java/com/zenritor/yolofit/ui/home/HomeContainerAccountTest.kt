/*
 * Drives the started app through each job on the account page and checks both the screen and the
 * account as the server holds it. The JUnit rules run in order: the signed-in account is made
 * before the activity starts, so the app opens on home. The helpers here (openAccount,
 * requestEmailChange) and those in the other home test file (waitForText, waitForToast,
 * openScreen) take each test from home to the right page. Each test then waits for a toast or text
 * and reads the server through TestAccounts to confirm the change.
 */
package com.zenritor.yolofit.ui.home

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zenritor.yolofit.MainActivity
import com.zenritor.yolofit.TestAccounts
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Matches only editable fields whose text includes the label, so typing never lands on a plain
 * text node that shows the same words.
 */
private fun field(label: String): SemanticsMatcher = hasText(label) and hasSetTextAction()

/**
 * performTextReplacement replaces the field's whole content, so typing into the same field twice,
 * as changePassword does, leaves only the second text.
 */
fun AndroidComposeTestRule<*, *>.type(label: String, text: String) = onNode(field(label)).performTextReplacement(text)

/** From home, through the settings page, to the account page. */
fun AndroidComposeTestRule<*, *>.openAccount() {
    // The greeting only appears once home has the profile, so the Me tab is not clicked while the
    // app is still starting.
    waitForText("Hi, Alex Tester")
    onNodeWithContentDescription("Me").performClick()
    openScreen("Account", "Delete Account")
}

/** From the account's email page, asks for a change to [newEmail], confirmed with [password]. */
fun AndroidComposeTestRule<*, *>.requestEmailChange(newEmail: String, password: String) {
    onNodeWithText("Change Email").performClick()
    type("New Email", newEmail)
    openScreen("Next", "Verify Password")
    type("Current Password", password)
    onNodeWithText("Confirm").performClick()
}

/**
 * The providers array is returned as its JSON text, so callers either search it for a name or
 * compare the exact string, e.g. ["password"].
 */
fun providers(email: String): String = TestAccounts.serverAccount(email).getJSONArray("providers").toString()

/**
 * Any failure of the sign-in call counts as false, not only a rejected password.
 */
fun signsIn(email: String, password: String): Boolean =
    runCatching { TestAccounts.call("auth/signIn", JSONObject().put("email", email).put("password", password)) }.isSuccess

/** The account jobs of the account page, each from home in the started app. */
@RunWith(RobolectricTestRunner::class)
class HomeContainerAccountTest {
    @get:Rule(order = 0)
    val signedIn = TestAccounts.signedIn()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the address is read from the rule on each use instead of once while the test
     * instance is built, before the rules have run.
     */
    private val email get() = signedIn.account.email

    @Test
    fun linkAndUnlinkGoogle() {
        // Set before the app is opened, so the account is already in place when clicking Not
        // linked starts the link.
        TestAccounts.useGoogleAccount()
        compose.openAccount()
        compose.onNodeWithText("Not linked").performClick()
        compose.waitForToast("Google linked.")
        compose.waitForText("Linked")
        assertTrue("google.com" in providers(email))
        compose.onNodeWithText("Linked").performClick()
        compose.waitForToast("Google unlinked.")
        compose.waitForText("Not linked")
        // After unlinking, the password provider is the only one left.
        assertEquals("[\"password\"]", providers(email))
    }

    @Test
    fun changeEmailAfterTheVerificationLinkIsFollowed() {
        val newEmail = TestAccounts.newEmail("changed")
        compose.openAccount()
        compose.openScreen("Email", "Change Email")
        compose.requestEmailChange(newEmail, TestAccounts.PASSWORD)
        compose.waitForToast("Verification link sent to $newEmail.")
        compose.waitForText("Waiting for verification of $newEmail", substring = true)
        // Reading the pending link's URL follows the verification link on the server. The app only
        // learns of this when Check Verification is clicked.
        URL(TestAccounts.serverAccount(email).getString("pendingEmailLink")).readText()
        compose.onNodeWithText("Check Verification").performClick()
        compose.waitForToast("Email updated.")
        compose.waitForText("Current email: $newEmail")
        assertTrue(signsIn(newEmail, TestAccounts.PASSWORD))
    }

    @Test
    fun changePassword() {
        compose.openAccount()
        compose.openScreen("Password", "Change Password")
        // A wrong current password comes first. The server's error text must reach the toast, and
        // the page must stay open for a second try.
        compose.type("Current Password", "wrong-password")
        compose.type("New Password", "NewPassw0rd2")
        compose.onNodeWithText("Save").performClick()
        compose.waitForToast("The password is invalid or the user does not have a password.")
        compose.type("Current Password", TestAccounts.PASSWORD)
        compose.onNodeWithText("Save").performClick()
        compose.waitForToast("Password changed.")
        compose.waitForText("Delete Account")
        // Both checks are needed: the old password must now fail and the new one must succeed.
        assertFalse(signsIn(email, TestAccounts.PASSWORD))
        assertTrue(signsIn(email, "NewPassw0rd2"))
    }

    @Test
    fun sendPasswordResetLink() {
        compose.openAccount()
        compose.openScreen("Password", "Send Password Reset Link")
        compose.onNodeWithText("Send Password Reset Link").performClick()
        compose.waitForToast("Password reset email sent.")
        // Exactly one reset is recorded, so one click sends one request.
        assertEquals(1, TestAccounts.serverAccount(email).getJSONArray("passwordResets").length())
    }

    @Test
    fun deleteAccountReturnsToSignIn() {
        compose.openAccount()
        compose.onNodeWithText("Delete Account").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Continue with Email")
        // Deleting returns the app to the sign-in screen, and the server reports that the account
        // no longer exists.
        assertFalse(TestAccounts.serverAccount(email).getBoolean("exists"))
    }
}
