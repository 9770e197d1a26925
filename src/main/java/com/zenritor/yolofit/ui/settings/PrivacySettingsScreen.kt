/*
 * Renders the privacy settings screen: a marketing opt-in switch and a row that opens the privacy
 * policy. The switch keeps its own Compose state, seeded from the auth view model's current user
 * profile. Toggling it changes the switch at once, asks the view model to save the choice, and
 * then shows a toast with the outcome. The policy row does no navigation itself and hands a title
 * and address to the caller's onOpenWebPage.
 */
package com.zenritor.yolofit.ui.settings

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenritor.yolofit.ui.auth.AuthViewModel
import com.zenritor.yolofit.ui.common.YoloScreenScaffold

@Composable
fun PrivacySettingsScreen(
    authViewModel: AuthViewModel,
    onOpenWebPage: (title: String, url: String) -> Unit,
    onBack: () -> Unit
) {
    // Reads the profile as it is when this composes; it can be null, for example before a profile
    // has loaded.
    val userProfile = authViewModel.uiState.value.userProfile
    val initialMarketingOptIn = userProfile?.marketingOptIn
    // The remember is keyed on the stored opt-in, so the local state is rebuilt whenever that
    // value changes. For example, the key going from null to true after the profile loads makes
    // the switch show true. A null profile or field gives false.
    val marketingOptIn = remember(initialMarketingOptIn) {
        mutableStateOf(userProfile?.marketingOptIn ?: false)
    }
    val context = LocalContext.current
    
    YoloScreenScaffold(
        title = "Privacy",
        onBack = onBack
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            SectionTitle("Notifications")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Marketing from YoloFit")
                    Spacer(Modifier.weight(1f))
                    // The switch flips before the save finishes, so it responds without waiting on
                    // the view model's callback.
                    Switch(
                        checked = marketingOptIn.value,
                        onCheckedChange = { newValue ->
                            marketingOptIn.value = newValue
                            authViewModel.updateMarketingOptIn(newValue) { result ->
                                // A failed update puts the switch back to the stored value.
                                if (result.isFailure) marketingOptIn.value = !newValue
                                // A failed result shows the exception's message, and a successful
                                // one shows the fixed success text.
                                val message = result.exceptionOrNull()?.let { 
                                    "Update failed: ${it.message}" 
                                } ?: "Notification preferences updated."
                                // Uses the context captured from LocalContext during composition,
                                // since the callback runs outside composition.
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }
            }

            SectionTitle("Privacy Policy")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .clickable {
                        // Passes a fixed title and address, and the caller decides how to show the
                        // page.
                        onOpenWebPage(
                            "Privacy Policy",
                            "https://fitness.example/legal/privacy-policy.html"
                        )
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("View Privacy Policy")
                Spacer(Modifier.weight(1f))
                // The chevron is decorative, so a null contentDescription keeps screen readers
                // from announcing it.
                Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color(0xFF8E8E93))
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The grey label sits above each white card.
    Text(text, color = Color(0xFF8E8E93))
}
