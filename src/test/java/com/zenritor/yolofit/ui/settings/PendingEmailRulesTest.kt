package com.zenritor.yolofit.ui.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zenritor.yolofit.MainActivity
import com.zenritor.yolofit.TestAccounts
import com.zenritor.yolofit.ui.home.openAccount
import com.zenritor.yolofit.ui.home.openScreen
import com.zenritor.yolofit.ui.home.requestEmailChange
import com.zenritor.yolofit.ui.home.systemBack
import com.zenritor.yolofit.ui.home.waitForText
import com.zenritor.yolofit.ui.home.waitForToast
import java.net.URL
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** When an email change is pending, as the account page shows it. */
@RunWith(RobolectricTestRunner::class)
class PendingEmailRulesTest {
    @get:Rule(order = 0)
    val signedIn = TestAccounts.signedIn()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val waiting = "Waiting for verification of"

    private fun pendingShown() = compose.onAllNodesWithText(waiting, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** From the email page back to settings and in again, so the page reads the stored value anew. */
    private fun reopenEmailPage() {
        compose.systemBack()
        compose.systemBack()
        compose.openScreen("Account", "Delete Account")
        compose.openScreen("Email", "Change Email")
    }

    @Test
    fun pendingOnlyAfterTheServerTookItTrimmedAndKeptUntilVerified() {
        val newEmail = TestAccounts.newEmail("pending")
        compose.openAccount()
        compose.openScreen("Email", "Change Email")
        compose.requestEmailChange(newEmail, "wrong-password")
        compose.waitForToast("The password is invalid or the user does not have a password.")
        compose.systemBack()
        compose.systemBack()
        reopenEmailPage()
        assertFalse(pendingShown())

        compose.requestEmailChange("  $newEmail ", TestAccounts.PASSWORD)
        compose.waitForText("$waiting $newEmail.", substring = true)
        // Before the link is followed the check fails and the change stays pending, also in a new
        // activity with new view models.
        compose.onNodeWithText("Check Verification").performClick()
        compose.waitForToast("Not verified yet.")
        compose.activityRule.scenario.recreate()
        compose.openAccount()
        compose.onNodeWithText("Email").performClick()
        compose.waitForText("$waiting $newEmail.", substring = true)

        URL(TestAccounts.serverAccount(signedIn.account.email).getString("pendingEmailLink")).readText()
        compose.onNodeWithText("Check Verification").performClick()
        compose.waitForToast("Email updated.")
        reopenEmailPage()
        assertFalse(pendingShown())
    }

    @Test
    fun cancelAndSignOutDropThePendingChange() {
        compose.openAccount()
        compose.openScreen("Email", "Change Email")
        compose.requestEmailChange(TestAccounts.newEmail("pending"), TestAccounts.PASSWORD)
        compose.waitForText(waiting, substring = true)
        compose.onNodeWithText("Cancel Change").performClick()
        reopenEmailPage()
        assertFalse(pendingShown())

        compose.requestEmailChange(TestAccounts.newEmail("pending"), TestAccounts.PASSWORD)
        compose.waitForText(waiting, substring = true)
        compose.systemBack()
        compose.systemBack()
        compose.onNodeWithText("Sign Out").performScrollTo().performClick()
        compose.waitForText("Continue with Email")
        TestAccounts.signIn(signedIn.account)
        compose.openAccount()
        compose.openScreen("Email", "Change Email")
        assertFalse(pendingShown())
    }
}
