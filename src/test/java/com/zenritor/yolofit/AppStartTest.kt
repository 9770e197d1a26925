/*
 * Checks that a fresh launch with no signed-in account opens on the email step of sign-in.
 */
package com.zenritor.yolofit

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0 starts the backend before the compose rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val backend = TestAccounts.backend()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAtTheEmailStepOfSignIn() {
        compose.onNodeWithText("Get started with YoloFit").assertIsDisplayed()
        compose.onNodeWithText("Continue with Email").assertIsDisplayed()
    }
}
