/*
 * Drives one account-settings screen whose content is picked by a local sub-page state, with every
 * account action handed to AuthViewModel through callbacks that deliver a Result. Those callbacks
 * update local Compose state (linked providers, pending email, page) and report outcomes by toast.
 * Text inputs live at screen level and are shared across sub-pages, so each entry point clears the
 * ones it uses. Back navigation follows a fixed parent map, and the Google-token helper and the
 * delete dialog are reused across pages.
 */
package com.zenritor.yolofit.ui.settings

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zenritor.yolofit.R
import com.zenritor.yolofit.ui.auth.AuthViewModel
import com.zenritor.yolofit.ui.auth.handleGoogleSignIn
import com.zenritor.yolofit.ui.common.YoloScreenScaffold
import com.zenritor.yolofit.ui.theme.yoloAuthOutlinedFieldColors
import com.zenritor.yolofit.ui.theme.yoloPrimaryButtonColors
import kotlinx.coroutines.launch

/**
 * Sub-pages of the account screen, shown one at a time; the selection is held with remember rather
 * than saved state, so it starts again at MAIN whenever the screen re-enters composition.
 */
private enum class AccountSubPage {
    MAIN,
    EMAIL_DETAIL,
    EMAIL_CHANGE,
    EMAIL_VERIFY_PASSWORD,
    PASSWORD
}

/**
 * The account page: sign-in methods (Google link and unlink), email change with its pending
 * verification, password change and reset link, and account deletion. Each sub-page goes back to
 * the page it was opened from; MAIN goes back through onBack.
 */
@Composable
fun AccountScreen(
    authViewModel: AuthViewModel,
    onAccountDeleted: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only userProfile.email is read from this state, for the main row and the email detail page.
    val authState by authViewModel.uiState.collectAsState()
    val webClientId = context.getString(R.string.default_web_client_id)
    var page by remember { mutableStateOf(AccountSubPage.MAIN) }
    // Read from the signed-in user, so it is read again after each link or unlink.
    var providers by remember { mutableStateOf(authViewModel.linkedProviderIds()) }
    // Read once on first composition; later it changes only by re-reading after a verification
    // link is sent, or by being set to null on a confirmed update or a cancel.
    var pendingEmail by remember { mutableStateOf(authViewModel.getPendingEmailUpdate()) }
    // These inputs are shared by several sub-pages; for example currentPassword feeds both
    // PASSWORD and EMAIL_VERIFY_PASSWORD, so the buttons that open those pages reset it first.
    var newEmail by remember { mutableStateOf("") }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from providers, so reassigning providers updates both
    // flags and which rows are shown.
    val hasPassword = "password" in providers
    val googleLinked = "google.com" in providers

    // Results of the view model calls on this screen are reported through these two helpers.
    fun toast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    // Falls back to a generic message when the throwable carries none.
    fun toastError(error: Throwable) = toast(error.message ?: "Something went wrong.")

    // A cancelled Google picker does nothing; a failure shows its message.
    fun withGoogleIdToken(onToken: (String) -> Unit) {
        // The picker needs an Activity; if the composition context is not one, the user gets a
        // toast and onToken is never called.
        val activity = context as? Activity ?: return toast("Unable to open Google sign-in")
        // The launch uses the composition's scope, so the sign-in is cancelled if the screen
        // leaves the composition.
        scope.launch { handleGoogleSignIn(activity, webClientId, onToken, ::toast) }
    }

    // The view model records the new email as pending once the verification link is sent.
    val onEmailChangeSent: (Result<Unit>) -> Unit = { result ->
        result.onSuccess {
            // Shared by the Google and password flows, so a success from EMAIL_VERIFY_PASSWORD
            // skips EMAIL_CHANGE and lands on EMAIL_DETAIL, where the pending block is shown; on
            // failure the page stays put so the input can be corrected.
            pendingEmail = authViewModel.getPendingEmailUpdate()
            page = AccountSubPage.EMAIL_DETAIL
            toast("Verification link sent to ${newEmail.trim()}.")
        }.onFailure(::toastError)
    }

    // Parent of each sub-page for back navigation, with null marking the top. Example: from
    // EMAIL_VERIFY_PASSWORD, back goes to EMAIL_CHANGE, then EMAIL_DETAIL, then MAIN, and a fourth
    // back calls onBack.
    val parent = when (page) {
        AccountSubPage.MAIN -> null
        AccountSubPage.EMAIL_DETAIL, AccountSubPage.PASSWORD -> AccountSubPage.MAIN
        AccountSubPage.EMAIL_CHANGE -> AccountSubPage.EMAIL_DETAIL
        AccountSubPage.EMAIL_VERIFY_PASSWORD -> AccountSubPage.EMAIL_CHANGE
    }
    val goBack: () -> Unit = { if (parent != null) page = parent else onBack() }
    // Intercepts system back only on sub-pages; on MAIN it is disabled so the press reaches
    // handlers outside this screen, while the toolbar back still calls onBack through goBack.
    BackHandler(enabled = parent != null, onBack = goBack)

    YoloScreenScaffold(
        title = when (page) {
            AccountSubPage.MAIN -> "Account"
            AccountSubPage.EMAIL_DETAIL -> "Email"
            AccountSubPage.EMAIL_CHANGE -> "Change Email"
            AccountSubPage.EMAIL_VERIFY_PASSWORD -> "Verify Password"
            AccountSubPage.PASSWORD -> "Change Password"
        },
        onBack = goBack
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Exhaustive over the enum, so a new sub-page must also be added here, to the title
            // and to the parent map.
            when (page) {
                AccountSubPage.MAIN -> {
                    SettingsGroupCard {
                        SettingGroupRow("Email", authState.userProfile?.email.orEmpty()) {
                            page = AccountSubPage.EMAIL_DETAIL
                        }
                        // Only an account that signs in with a password has one to change.
                        if (hasPassword) {
                            GroupDivider()
                            // The row has no value text; tapping it clears both password inputs so
                            // nothing typed on an earlier visit remains.
                            SettingGroupRow("Password", "") {
                                currentPassword = ""
                                newPassword = ""
                                page = AccountSubPage.PASSWORD
                            }
                        }
                        GroupDivider()
                        SettingGroupRow("Google", if (googleLinked) "Linked" else "Not linked") {
                            // Shared by link and unlink; providers is re-read on failure too, so
                            // the label reflects whatever state the account ended in.
                            val onDone: (Result<Unit>) -> Unit = { result ->
                                providers = authViewModel.linkedProviderIds()
                                result.onSuccess {
                                    // googleLinked here is the value captured when the row was
                                    // tapped, before the call, so true means an unlink just
                                    // succeeded.
                                    toast(if (googleLinked) "Google unlinked." else "Google linked.")
                                }.onFailure(::toastError)
                            }
                            if (googleLinked) {
                                authViewModel.unlinkProvider("google.com", onDone)
                            } else {
                                // Linking needs a Google ID token first; if the picker is
                                // cancelled, onDone never runs and providers keeps its value.
                                withGoogleIdToken { token -> authViewModel.linkGoogleAccount(token, onDone) }
                            }
                        }
                    }
                    // Only opens the confirmation dialog; deletion runs from the dialog's confirm
                    // button.
                    TextButton(
                        onClick = { showDeleteConfirm = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .background(Color.White, RoundedCornerShape(16.dp))
                    ) {
                        Text("Delete Account", color = Color(0xFFFF3B30))
                    }
                }

                AccountSubPage.EMAIL_DETAIL -> {
                    Text("Current email: ${authState.userProfile?.email.orEmpty()}")
                    // The verification block appears only while an email change is pending.
                    pendingEmail?.let { pending ->
                        Text(
                            "Waiting for verification of $pending. Follow the link sent to it, then check here.",
                            color = Color(0xFF8E8E93)
                        )
                        // checkEmailUpdated yields a Boolean: true clears the local pending email
                        // and hides this block, false keeps it so the user can check again later.
                        Button(
                            onClick = {
                                authViewModel.checkEmailUpdated(pending) { result ->
                                    result.onSuccess { updated ->
                                        if (updated) {
                                            pendingEmail = null
                                            toast("Email updated.")
                                        } else {
                                            toast("Not verified yet.")
                                        }
                                    }.onFailure(::toastError)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = yoloPrimaryButtonColors()
                        ) {
                            Text("Check Verification")
                        }
                        // Clears the pending record in the view model and the local copy together,
                        // so the block disappears without re-reading it.
                        TextButton(
                            onClick = {
                                authViewModel.clearPendingEmailUpdate()
                                pendingEmail = null
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Cancel Change")
                        }
                    }
                    // Starts each change with an empty field, even when a pending change already
                    // exists.
                    Button(
                        onClick = {
                            newEmail = ""
                            page = AccountSubPage.EMAIL_CHANGE
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = yoloPrimaryButtonColors()
                    ) {
                        Text("Change Email")
                    }
                }

                AccountSubPage.EMAIL_CHANGE -> {
                    // The value is stored untrimmed; only the messages shown to the user trim it.
                    OutlinedTextField(
                        value = newEmail,
                        onValueChange = { newEmail = it },
                        label = { Text("New Email") },
                        singleLine = true,
                        colors = yoloAuthOutlinedFieldColors(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // A password account confirms with its password; otherwise with Google.
                    Button(
                        onClick = {
                            if (hasPassword) {
                                // The password path only navigates; the change itself is sent from
                                // EMAIL_VERIFY_PASSWORD, with currentPassword cleared so that
                                // field starts empty.
                                currentPassword = ""
                                page = AccountSubPage.EMAIL_VERIFY_PASSWORD
                            } else {
                                // Without a password, a Google token is obtained and the change is
                                // sent at once, and onEmailChangeSent handles the result.
                                withGoogleIdToken { token ->
                                    authViewModel.changeEmailWithGoogleIdToken(newEmail, token, onEmailChangeSent)
                                }
                            }
                        },
                        enabled = newEmail.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                        colors = yoloPrimaryButtonColors()
                    ) {
                        // The button is enabled only for non-blank input, so an entry of only
                        // spaces such as "  " cannot proceed.
                        Text("Next")
                    }
                }

                AccountSubPage.EMAIL_VERIFY_PASSWORD -> {
                    Text("Enter your current password to change your email to ${newEmail.trim()}.")
                    PasswordField("Current Password", currentPassword) { currentPassword = it }
                    // Enabled once a current password is typed; the email and password go to the
                    // view model and the shared onEmailChangeSent handles both outcomes.
                    Button(
                        onClick = {
                            authViewModel.changeEmailWithPassword(newEmail, currentPassword, onEmailChangeSent)
                        },
                        enabled = currentPassword.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                        colors = yoloPrimaryButtonColors()
                    ) {
                        Text("Confirm")
                    }
                }

                AccountSubPage.PASSWORD -> {
                    PasswordField("Current Password", currentPassword) { currentPassword = it }
                    PasswordField("New Password", newPassword) { newPassword = it }
                    // Both fields must be non-blank; success returns to MAIN, and failure keeps
                    // the page and its inputs for another try.
                    Button(
                        onClick = {
                            authViewModel.changePasswordWithCurrentPassword(currentPassword, newPassword) { result ->
                                result.onSuccess {
                                    toast("Password changed.")
                                    page = AccountSubPage.MAIN
                                }.onFailure(::toastError)
                            }
                        },
                        enabled = currentPassword.isNotBlank() && newPassword.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                        colors = yoloPrimaryButtonColors()
                    ) {
                        Text("Save")
                    }
                    // Needs no input and stays enabled, so it works even when the current password
                    // field is empty.
                    TextButton(
                        onClick = {
                            authViewModel.sendPasswordResetForCurrentUser { result ->
                                result.onSuccess { toast("Password reset email sent.") }.onFailure(::toastError)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Send Password Reset Link")
                    }
                }
            }
        }
    }

    // Drawn after the scaffold so it overlays the screen; it is opened only from MAIN.
    if (showDeleteConfirm) {
        // The dialog is closed before deleteAccount is called; onAccountDeleted runs only on
        // success, and a failure leaves the user on this screen with a toast.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteConfirm = false
                        authViewModel.deleteAccount { result ->
                            result.onSuccess { onAccountDeleted() }.onFailure(::toastError)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF3B30),
                        contentColor = Color.White
                    )
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("Cancel") }
            },
            title = { Text("Delete Account") },
            text = { Text("Your account and its data will be removed. This cannot be undone.") }
        )
    }
}

/**
 * Masked single-line field with the auth field colors, used for both the current and new password
 * inputs.
 */
@Composable
private fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        colors = yoloAuthOutlinedFieldColors(),
        modifier = Modifier.fillMaxWidth()
    )
}
