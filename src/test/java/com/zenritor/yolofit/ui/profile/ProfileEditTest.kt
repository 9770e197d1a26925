package com.zenritor.yolofit.ui.profile

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.google.firebase.auth.FirebaseAuth
import com.zenritor.yolofit.MainActivity
import com.zenritor.yolofit.TestAccounts
import com.zenritor.yolofit.ui.home.waitForText
import com.zenritor.yolofit.ui.home.waitForToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A signed-in account with a complete profile edits it from home. */
@RunWith(RobolectricTestRunner::class)
class ProfileEditTest {
    @get:Rule(order = 0)
    val account = TestAccounts.signedIn()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) {
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun openProfile() {
        compose.waitForText("Hi, Alex Tester")
        compose.onNodeWithContentDescription("Me").performClick()
        compose.waitForText("Personal Info")
        click("Personal Info")
        compose.waitForText("Nickname")
    }

    @Test
    fun editsAutoSaveAndSaveCloses() {
        openProfile()
        click("Gender")
        click("Female")
        // The auto-save waits for a 650 ms pause.
        compose.mainClock.advanceTimeBy(700)
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            account.serverUser().getJSONObject("bodyProfile").getInt("gender") == 0
        }
        click("Height")
        click("177")
        click("Done")
        click("Save")
        compose.waitForText("Hi, Alex Tester")
        assertEquals(177, account.serverUser().getJSONObject("bodyProfile").getInt("heightCm"))

        openProfile()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Hi, Alex Tester")
        assertNotNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun pickedAndCroppedImageBecomesTheAvatar() {
        openProfile()
        val unlabelled = SemanticsMatcher("no text or description") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        compose.onNode(hasClickAction() and unlabelled).performClick()
        compose.waitForIdle()
        val activity = compose.activity
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val file = File(activity.cacheDir, "photo.png")
        ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", file)
        val uri = Uri.parse("content://media.picker/photo.png")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
        click("Xác nhận")
        compose.waitForToast("Avatar uploaded")

        val url = account.serverUser().getString("avatarUrl")
        val stored = URL(url).readBytes()
        val bitmap = BitmapFactory.decodeByteArray(stored, 0, stored.size)
        assertEquals(listOf(512, 512), listOf(bitmap.width, bitmap.height))
        compose.waitUntil(10_000) { compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("avatar"))).fetchSemanticsNodes().isNotEmpty() }
    }
}
