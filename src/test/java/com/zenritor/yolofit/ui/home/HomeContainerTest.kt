/*
 * Checks navigation, preferences, privacy, about links and sign-out from home in the started app,
 * and defines the waiting and navigation helpers the other home tests share. Three rules run in
 * order: a signed-in account whose profile language is "zh", one body measurement posted to the
 * server, and then the activity, so home opens with a latest record. The helpers poll the Compose
 * tree, or Robolectric's toast shadow, for up to ten seconds. systemBack goes through the
 * activity's back dispatcher, as the system back key would. loadedUrl walks the view tree to find
 * which page a WebView was told to load.
 */
package com.zenritor.yolofit.ui.home

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zenritor.yolofit.MainActivity
import com.zenritor.yolofit.TestAccounts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Waits, while the app talks to the stand-in backend, until [text] is shown. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits, letting the main looper run, until [done] holds. */
fun AndroidComposeTestRule<*, *>.waitUntilIdleAnd(done: () -> Boolean) = waitUntil(10_000) {
    // waitForIdle lets pending main-thread work and recomposition run before each check, so a
    // toast or state change posted from the looper can be seen.
    waitForIdle()
    done()
}

/**
 * Only the latest toast's text is compared, so earlier toasts are ignored.
 */
fun AndroidComposeTestRule<*, *>.waitForToast(text: String) = waitUntilIdleAnd { ShadowToast.getTextOfLatestToast() == text }

/** Opens the screen behind a row or button and waits for its title. */
fun AndroidComposeTestRule<*, *>.openScreen(label: String, title: String) {
    onNodeWithText(label).performClick()
    waitForText(title)
}

fun AndroidComposeTestRule<*, *>.systemBack() {
    // Runs on the UI thread because the dispatcher and the callbacks registered on it belong to
    // the activity.
    runOnUiThread { (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

@RunWith(RobolectricTestRunner::class)
class HomeContainerTest {
    @get:Rule(order = 0)
    val account = TestAccounts.signedIn(TestAccounts.Profile(language = "zh"))

    // One measurement on the server before the app starts, so home has a latest record.
    @get:Rule(order = 1)
    val measured = object : ExternalResource() {
        override fun before() {
            // Raw inputs for the body index calculation. Its 70.0 kg is the weight the tests later
            // look for on home.
            val rawdata = JSONObject().put("weightKg", 70.0).put("heightCm", 175).put("age", 35).put("sex", 1)
            // Posted with the account's ID token, so the record belongs to the signed-in user.
            TestAccounts.call("measurement-bodyindex-calculate", JSONObject().put("rawdata", rawdata), account.account.idToken)
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Home is recognised by its greeting, which needs the profile's display name to have loaded.
     */
    private fun home() = compose.waitForText("Hi, Alex Tester")

    private fun serverPreferences(): JSONObject = account.serverUser().getJSONObject("preferences")

    /**
     * Searches the views depth-first from the decor view and returns the last loaded URL of the
     * first WebView found, taken from its Robolectric shadow. Returns null if there is no WebView.
     */
    private fun loadedUrl(view: View = compose.activity.window.decorView): String? = when (view) {
        is WebView -> shadowOf(view).lastLoadedUrl
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { loadedUrl(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun everyRouteIsReachedFromHomeAndBackAgain() {
        home()
        // Waiting for the weight ensures the measurement has loaded before the Trends and history
        // rows are used.
        compose.waitForText("70.0 kg")
        compose.onNodeWithText("Trends").performClick()
        compose.waitForText("Weight")
        compose.systemBack()
        home()
        compose.onNodeWithText("Devices").performClick()
        compose.onNodeWithContentDescription("Add").assertExists()
        compose.systemBack()
        // The history row (the second "70.0 kg") opens its record.
        compose.onAllNodesWithText("70.0 kg")[1].performScrollTo().performClick()
        compose.waitForText("Measurement Details")
        compose.systemBack()
        compose.openScreen("Measure", "Hold handles, stand barefoot")
        compose.systemBack()
        home()

        compose.onNodeWithContentDescription("Me").performClick()
        compose.waitForText("Settings")
        // Each settings row is opened, recognised by a text only its screen shows, and left with
        // system back. Sign Out showing again marks the return to Settings.
        for ((row, title) in listOf("Devices" to "Add first device", "Preferences" to "Weight Unit", "Privacy" to "View Privacy Policy", "Account" to "Delete Account")) {
            compose.openScreen(row, title)
            compose.systemBack()
            compose.waitForText("Sign Out")
        }
        compose.openScreen("About YoloFit", "Official Website")
        // The website page's title repeats the row's text, so the same string serves as both label
        // and title.
        compose.openScreen("Official Website", "Official Website")
        compose.systemBack()
        // One back from the web page returns to About, whose version text marks it. Two more backs
        // leave About and then Settings.
        compose.waitForText("V1.0")
        compose.systemBack()
        compose.systemBack()
        home()
    }

    @Test
    fun preferencesChangeLanguageAndUnits() {
        home()
        compose.onNodeWithContentDescription("Me").performClick()
        compose.openScreen("Preferences", "Weight Unit")
        // Row, option in its sheet, and the preference user_update stores (the profile was "zh").
        val picks = listOf(
            listOf("Weight Unit", "lb", "weightUnit", "lb"),
            listOf("Height Unit", "ft", "heightUnit", "ft"),
            listOf("Language", "English", "language", "en")
        )
        // A List<String> destructures through component1 to component4, so each row must have
        // exactly four entries.
        for ((row, option, key, stored) in picks) {
            compose.onNodeWithText(row).performClick()
            // The option's text can match more than one node. The last match is the one clicked.
            compose.onAllNodesWithText(option).onLast().performClick()
            // Each pick is awaited on the server before the next row is opened, so the three
            // updates are checked one by one.
            compose.waitUntilIdleAnd { serverPreferences().optString(key) == stored }
        }
        compose.waitForToast("Saved")
        compose.systemBack()
        compose.systemBack()
        // The home page reads the reloaded profile: 70 kg is now shown in pounds.
        compose.waitForText("154.3 lb")
    }

    @Test
    fun privacyMarketingOptInAndPolicyPage() {
        home()
        compose.onNodeWithContentDescription("Me").performClick()
        compose.openScreen("Privacy", "View Privacy Policy")
        // The privacy page has a single toggleable node, the marketing opt-in, and one click turns
        // it on.
        compose.onNode(isToggleable()).performClick()
        compose.waitForToast("Notification preferences updated.")
        assertEquals(true, serverPreferences().getBoolean("marketingOptIn"))
        compose.openScreen("View Privacy Policy", "Privacy Policy")
        // The URL is read from the WebView's shadow, because web content is not part of the
        // Compose tree.
        assertEquals("https://fitness.example/legal/privacy-policy.html", loadedUrl())
    }

    @Test
    fun aboutLinksOpenTheirPages() {
        home()
        compose.onNodeWithContentDescription("Me").performClick()
        compose.openScreen("About YoloFit", "V1.0")
        val links = listOf(
            "Official Website" to "https://app.example/index.html",
            "User Agreement" to "https://app.example/legal/user-agreement.html",
            "Privacy Policy" to "https://app.example/legal/privacy-policy.html"
        )
        for ((title, url) in links) {
            compose.onNodeWithText(title).performClick()
            // The URL is awaited with idling because the WebView is only told to load once
            // navigation has settled.
            compose.waitUntilIdleAnd { loadedUrl() == url }
            compose.onNodeWithText(title).assertExists()
            // Leaves with the screen's own Back button and waits for About's version text before
            // the next link is tried.
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("V1.0")
        }
    }

    @Test
    fun signOutFromSettings() {
        home()
        compose.onNodeWithContentDescription("Me").performClick()
        // Sign Out is scrolled into view before the click.
        compose.onNodeWithText("Sign Out").performScrollTo().performClick()
        compose.waitForText("Continue with Email")
    }
}
