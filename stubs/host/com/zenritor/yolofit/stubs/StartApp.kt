// The start example: the host's part of running YoloFit here, where Robolectric is the Android
// device. It starts the stand-in backend at the app's backend_base_url, gives the app what a device
// gives it at start-up (the Firebase init provider, the Credential Manager service), launches
// MainActivity, lets it draw and prints what its first screen shows.
// Run it with: mvn -B test -Dtest=StartApp
package com.zenritor.yolofit.stubs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.provider.FirebaseInitProvider
import com.zenritor.yolofit.MainActivity
import com.zenritor.yolofit.R
import com.zenritor.yolofit.stubs.backend.StandInBackend
import com.zenritor.yolofit.stubs.google.StandInCredentialManagerService
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val host: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            StandInBackend.ensureStarted(context.getString(R.string.backend_base_url))
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
            StandInCredentialManagerService.install()
        }
    }).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
