package com.zenritor.yolofit.ui.profile

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onRoot
import com.zenritor.yolofit.MainActivity
import com.zenritor.yolofit.TestAccounts
import com.zenritor.yolofit.ui.home.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A new account with no profile starts at profile completion. */
@RunWith(RobolectricTestRunner::class)
class ProfileCompletionTest {
    @get:Rule(order = 0)
    val account = TestAccounts.signedIn(profile = null)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun serverUser(): JSONObject =
        TestAccounts.call("user_get", JSONObject(), account.account.idToken).getJSONObject("data")

    @Test
    fun completingTheProfileLeadsHome() {
        compose.waitForText("Tell us about yourself")
        compose.onNodeWithText("Date of Birth").performClick()
        compose.waitForIdle()
        println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().size)
        compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEachIndexed { i, _ ->
            println(compose.onAllNodes(androidx.compose.ui.test.isRoot())[i].printToString())
        }
    }
}
