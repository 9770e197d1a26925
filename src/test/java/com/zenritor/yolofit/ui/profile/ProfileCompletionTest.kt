/*
 * Drives a newly signed-in account with no profile through the profile completion screen of the
 * started app. The first test fills in date of birth, gender, height and nickname through bottom
 * sheets, saves, and checks what the server stored. The second leaves the screen and checks the
 * user is signed out. The account rule runs before the activity, so the app starts on this screen.
 */
package com.zenritor.yolofit.ui.profile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.FirebaseAuth
import com.zenritor.yolofit.MainActivity
import com.zenritor.yolofit.TestAccounts
import com.zenritor.yolofit.ui.home.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A new account with no profile yet: the app starts at profile completion. */
@RunWith(RobolectricTestRunner::class)
class ProfileCompletionTest {
    @get:Rule(order = 0)
    val account = TestAccounts.signedIn(profile = null)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    // The sheets are taller than Robolectric's 470dp screen, so they are clicked as accessibility does.
    private fun click(text: String) {
        // Sends the OnClick semantics action directly instead of a touch, then idles so the sheet
        // can open or close.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    @Test
    fun completingTheProfileGoesOnHome() {
        compose.waitForText("Tell us about yourself")
        // A blank nickname is not saved.
        compose.onNodeWithContentDescription("Edit").performClick()
        // Saves with the nickname still empty. The server must still report the profile as
        // incomplete.
        compose.onNodeWithContentDescription("Save").performClick()
        compose.waitForIdle()
        assertFalse(account.serverUser().getBoolean("profileComplete"))

        click("Date of Birth")
        // The day in the date picker is picked by its full spoken date.
        click("Saturday, January 15, 2000")
        click("Done")
        compose.waitForText("Jan 15, 2000")
        click("Gender")
        click("Female")
        compose.waitForText("Female")
        click("Height")
        click("172")
        compose.waitForText("172 cm")
        // Closes the height sheet.
        click("Done")

        compose.onNodeWithContentDescription("Edit").performClick()
        // With the nickname in edit mode, the only editable node is its field.
        compose.onNode(hasSetTextAction()).performTextInput("Robin")
        // The bottom bar's Save stores the profile, and the complete profile goes home.
        click("Save")
        compose.waitForText("Hi, Robin")
        assertNotNull(FirebaseAuth.getInstance().currentUser)

        val user = account.serverUser()
        val body = user.getJSONObject("bodyProfile")
        // Female is stored as gender 0, and the birth date is stored as year-month-day.
        assertEquals(listOf("Robin", true, 172, 0, "2000-01-15"),
            listOf(user.getString("displayName"), user.getBoolean("profileComplete"),
                body.getInt("heightCm"), body.getInt("gender"), body.getString("birthDate")))
    }

    @Test
    fun theCompletionScreenSignsOut() {
        compose.waitForText("Tell us about yourself")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Get started with YoloFit")
        // Going back from completion signs the user out, so no current user remains.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
