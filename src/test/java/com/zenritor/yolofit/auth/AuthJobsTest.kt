package com.zenritor.yolofit.auth

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenritor.yolofit.MainActivity
import com.zenritor.yolofit.TestAccounts
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    @get:Rule(order = 0)
    val account = TestAccounts.signedIn()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedInStartsAtHome() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Hi, Alex Tester")).fetchSemanticsNodes().isNotEmpty() }
    }
}
