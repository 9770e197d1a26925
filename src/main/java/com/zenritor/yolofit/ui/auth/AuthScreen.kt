/*
 * Renders a two-step email sign-in screen driven by AuthUiState and callbacks. AuthScreen shows
 * email or password content based on state.authStep, and overlays a loading spinner, a timed toast
 * and a provider-hint dialog. Every input change and action goes up through a callback. The screen
 * itself keeps only view state: toast visibility, password visibility and text layout. Google
 * sign-in finds the hosting Activity and runs handleGoogleSignIn in a composition-scoped
 * coroutine, which reports back through onGoogleIdToken or onShowToast. The terms and privacy
 * links work by mapping a tap position to a character offset in the last text layout.
 */
package com.zenritor.yolofit.ui.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenritor.yolofit.R
import com.zenritor.yolofit.ui.common.BackNavigationIcon
import com.zenritor.yolofit.ui.theme.yoloAuthOutlinedFieldColors
import com.zenritor.yolofit.ui.theme.yoloPrimaryButtonColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Target of the URL annotation on the "Privacy Policy" span built in
 * buildTermsPrivacyAnnotatedString.
 */
private const val PrivacyUrl = "https://app.example/legal/privacy-policy.html"
/**
 * Target of the URL annotation on the "Terms of Service" span.
 */
private const val TermsUrl = "https://app.example/legal/user-agreement.html"

/**
 * Stateless toward auth data: it reads state and calls back, so every transition (step change,
 * loading, clearing a toast or hint) only shows once the caller updates AuthUiState.
 */
@Composable
fun AuthScreen(
    state: AuthUiState,
    onEmailChanged: (String) -> Unit,
    onPasswordChanged: (String) -> Unit,
    onContinueWithEmail: () -> Unit,
    onContinueWithPassword: () -> Unit,
    onBackToEmailStep: () -> Unit,
    onSendPasswordReset: () -> Unit,
    onGoogleIdToken: (String) -> Unit,
    onShowToast: (String) -> Unit,
    onClearProviderHint: () -> Unit,
    onClearToast: () -> Unit,
    paddingValues: PaddingValues
) {
    // Local flag so the toast text disappears when the delay ends, even before the caller clears
    // state.toastMessage.
    var showToastOverlay by remember { mutableStateOf(false) }
    val toastMessageValue = state.toastMessage
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // The Google web client id comes from a string resource and is passed to handleGoogleSignIn on
    // each tap.
    val webClientId = context.getString(R.string.default_web_client_id)

    // Shows the toast overlay for two seconds, then clears it.
    LaunchedEffect(toastMessageValue) {
        // Keyed on the message, so a new message cancels the running delay of the previous one;
        // the cancelled run then never calls onClearToast. A null or blank message starts nothing.
        if (!toastMessageValue.isNullOrBlank()) {
            showToastOverlay = true
            delay(2000)
            showToastOverlay = false
            // Called after hiding, so the caller's message reset arrives when the overlay is
            // already gone.
            onClearToast()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .pointerInput(Unit) {
                // Tapping empty space clears focus. This drops the text field focus, which
                // normally hides the soft keyboard.
                detectTapGestures(onTap = {
                    focusManager.clearFocus()
                })
            }
    ) {
        // Only one step's content is in the composition at a time, so any remember state inside a
        // step is lost when the step switches.
        when (state.authStep) {
            AuthStep.EMAIL -> EmailStepContent(
                state = state,
                onEmailChanged = onEmailChanged,
                onContinueWithEmail = onContinueWithEmail,
                onGoogleSignIn = {
                    val activity = context.findActivity()
                    if (activity == null) {
                        // Reached when the Context wrapper chain holds no Activity (see
                        // findActivity); the failure goes through the same toast path as other
                        // messages.
                        onShowToast("Unable to open Google sign-in")
                    } else {
                        // This scope belongs to the composition, so leaving the screen cancels a
                        // sign-in still in progress.
                        scope.launch {
                            handleGoogleSignIn(
                                activity = activity,
                                webClientId = webClientId,
                                onGoogleIdToken = onGoogleIdToken,
                                onShowToast = onShowToast
                            )
                        }
                    }
                }
            )

            AuthStep.PASSWORD -> PasswordStepContent(
                state = state,
                onPasswordChanged = onPasswordChanged,
                onContinueWithPassword = onContinueWithPassword,
                onBackToEmailStep = onBackToEmailStep,
                onSendPasswordReset = onSendPasswordReset
            )
        }

        // Drawn last in the Box, so the spinner sits on top of the step content at the top-right
        // corner instead of replacing it.
        if (state.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(24.dp)
            )
        }

        // Checks the message as well as the flag. If the message turns null during the delay, the
        // restarted effect does nothing and the flag stays true, but no text shows.
        if (showToastOverlay && !toastMessageValue.isNullOrBlank()) {
            Text(
                text = toastMessageValue,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.82f), CircleShape)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }

    // Outside the Box, so the dialog is shown whenever a hint exists. Both dismissal and OK only
    // call onClearProviderHint, so the dialog stays until the caller sets providerHintMessage to
    // null.
    state.providerHintMessage?.let { hint ->
        AlertDialog(
            onDismissRequest = onClearProviderHint,
            confirmButton = {
                Button(onClick = onClearProviderHint) {
                    Text(text = "OK")
                }
            },
            title = { Text(text = "Sign In Method") },
            text = { Text(text = hint) }
        )
    }
}

@Composable
private fun EmailStepContent(
    state: AuthUiState,
    onEmailChanged: (String) -> Unit,
    onContinueWithEmail: () -> Unit,
    onGoogleSignIn: () -> Unit
) {
    // BoxWithConstraints exposes maxHeight, which the logo position is computed from.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val logoSize = 132.dp
        // Centers the logo on a quarter of the available height.
        val logoTopPadding = (maxHeight * 0.25f - (logoSize / 2)).coerceAtLeast(0.dp)

        Box(modifier = Modifier.fillMaxSize()) {
            Image(
                painter = painterResource(id = R.drawable.ic_launchview_y),
                contentDescription = "YoloFit",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = logoTopPadding)
                    .size(logoSize),
                contentScale = ContentScale.Fit
            )

            // Arrangement.Bottom stacks the form against the bottom edge, while the logo above is
            // placed on its own in the same Box.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Get started with YoloFit",
                    color = Color(0xFF1A1A1A),
                    style = MaterialTheme.typography.headlineMedium.copy(
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                )

                Spacer(modifier = Modifier.height(16.dp))

                OutlinedTextField(
                    value = state.emailInput,
                    onValueChange = onEmailChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") },
                    singleLine = true,
                    shape = RoundedCornerShape(999.dp),
                    colors = yoloAuthOutlinedFieldColors()
                )

                Spacer(modifier = Modifier.height(16.dp))

                Button(
                    onClick = onContinueWithEmail,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = !state.isLoading && state.emailInput.trim().isNotEmpty(),
                    shape = RoundedCornerShape(26.dp),
                    colors = yoloPrimaryButtonColors()
                ) {
                    Text(text = "Continue with Email")
                }

                Spacer(modifier = Modifier.height(12.dp))
                TermsPrivacyText()
                Spacer(modifier = Modifier.height(14.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    HorizontalDivider(modifier = Modifier.weight(1f))
                    Text(
                        text = "or continue with",
                        modifier = Modifier.padding(horizontal = 10.dp),
                        color = Color(0xFF8E8E93),
                        style = MaterialTheme.typography.bodySmall
                    )
                    HorizontalDivider(modifier = Modifier.weight(1f))
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Always enabled, unlike the email button, so Google sign-in can be tapped while
                // isLoading is true.
                AuthSocialButton(
                    label = "Google",
                    iconRes = R.drawable.ic_logo_google,
                    onClick = onGoogleSignIn
                )

                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}

@Composable
private fun PasswordStepContent(
    state: AuthUiState,
    onPasswordChanged: (String) -> Unit,
    onContinueWithPassword: () -> Unit,
    onBackToEmailStep: () -> Unit,
    onSendPasswordReset: () -> Unit
) {
    // Starts hidden each time the password step enters the composition, because this state is lost
    // when the screen goes back to the email step.
    var showPassword by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Going back only calls onBackToEmailStep; the step change itself comes from the caller
        // updating authStep.
        BackNavigationIcon(onBackToEmailStep, false)

        // shouldCreateAccount switches this step between creating a password for a new account and
        // entering one for an existing account.
        Text(
            text = if (state.shouldCreateAccount) "Set your password" else "Enter your password",
            color = Color(0xFF1A1A1A),
            style = MaterialTheme.typography.headlineSmall.copy(
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        )

        // Shows the email entered in the first step as read-only text, so the user sees which
        // account the password is for.
        Text(
            text = state.emailInput,
            color = Color(0xFF8E8E93),
            style = MaterialTheme.typography.bodyMedium
        )

        OutlinedTextField(
            value = state.passwordInput,
            onValueChange = onPasswordChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            trailingIcon = {
                IconButton(onClick = { showPassword = !showPassword }) {
                    Icon(
                        painter = painterResource(
                            id = if (showPassword) R.drawable.ic_password_show else R.drawable.ic_password_hide
                        ),
                        contentDescription = if (showPassword) "Hide password" else "Show password",
                        tint = Color(0xFF8E8E93)
                    )
                }
            },
            singleLine = true,
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            shape = RoundedCornerShape(999.dp),
            colors = yoloAuthOutlinedFieldColors(Color(0xFF8E8E93))
        )

        // The password reset link is offered only for existing accounts, and the rules text only
        // when a password is being set. The two never show together.
        if (!state.shouldCreateAccount) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (-4).dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = onSendPasswordReset) {
                    Text("Forgot Password?")
                }
            }
        } else {
            // This text only displays the rules; nothing in this composable checks the password
            // against them.
            Text(
                text = "Password rules\n• 6-24 characters\n• At least 1 uppercase letter\n• At least 1 lowercase letter\n• At least 1 number\n• Special characters optional",
                color = Color(0xFF8E8E93),
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Unlike the email step, this uses isNotBlank without trimming the value that is sent, so
        // "  a " counts as filled.
        val enabled = !state.isLoading && state.passwordInput.isNotBlank()
        Button(
            onClick = onContinueWithPassword,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = enabled,
            shape = RoundedCornerShape(26.dp),
            colors = yoloPrimaryButtonColors()
        ) {
            // The "Please Wait..." label appears while isLoading is true, when the button is also
            // disabled.
            Text(text = if (state.isLoading) "Please Wait..." else "Continue")
        }

        if (state.shouldCreateAccount) {
            TermsPrivacyText()
        }
    }
}

@Composable
private fun TermsPrivacyText() {
    val uriHandler = LocalUriHandler.current
    val linkColor = Color(0xFF9A6CF2)
    // Built once per composition. Recreating it would also restart the pointerInput below, which
    // is keyed on the string.
    val annotatedText = remember { buildTermsPrivacyAnnotatedString(linkColor) }
    // Holds the latest text layout from onTextLayout; tap handling needs it to turn a position
    // into a character offset.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val baseStyle = MaterialTheme.typography.bodySmall.copy(color = Color(0xFF8E8E93))

    Text(
        text = annotatedText,
        modifier = Modifier.pointerInput(annotatedText, layoutResult.value) {
            detectTapGestures { pressOffset ->
                val result = layoutResult.value ?: return@detectTapGestures
                val offset = result.getOffsetForPosition(pressOffset)
                // A zero-width range at the tapped offset returns the URL annotations that cover
                // that character. With the spans built below, offset 40 opens the terms URL, and
                // offset 50, inside " and ", matches nothing.
                annotatedText.getStringAnnotations("URL", offset, offset)
                    .firstOrNull()
                    ?.let { uriHandler.openUri(it.item) }
            }
        },
        onTextLayout = { layoutResult.value = it },
        style = baseStyle
    )
}

private fun buildTermsPrivacyAnnotatedString(linkColor: Color): AnnotatedString {
    return buildAnnotatedString {
        append("By continuing, you agree to our ")
        // Span bounds come from the builder's running length: the prefix has 32 characters, so
        // terms covers 32 until 48 (end exclusive).
        val termsStart = length
        withStyle(SpanStyle(color = linkColor, fontWeight = FontWeight.Medium)) {
            append("Terms of Service")
        }
        val termsEnd = length
        // The annotation is added after the styled text, using the recorded bounds. The color
        // comes from withStyle, and the click target comes from this "URL" tag, which
        // TermsPrivacyText looks up by name.
        addStringAnnotation(
            tag = "URL",
            annotation = TermsUrl,
            start = termsStart,
            end = termsEnd
        )

        // After " and ", privacyStart is 53 and privacyEnd is 67. The final "." brings the total
        // length to 68.
        append(" and ")

        val privacyStart = length
        withStyle(SpanStyle(color = linkColor, fontWeight = FontWeight.Medium)) {
            append("Privacy Policy")
        }
        val privacyEnd = length
        addStringAnnotation(
            tag = "URL",
            annotation = PrivacyUrl,
            start = privacyStart,
            end = privacyEnd
        )

        append(".")
    }
}

@Composable
private fun AuthSocialButton(
    label: String,
    iconRes: Int,
    onClick: () -> Unit
) {
    // Shared pill shape and 52.dp height match the primary buttons. The label also serves as the
    // icon's content description.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = RoundedCornerShape(26.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = label,
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.size(8.dp))
            Text(text = label, color = Color(0xFF1A1A1A))
        }
    }
}

/**
 * Walks wrapped Contexts through baseContext until it finds an Activity. An Activity is itself a
 * ContextWrapper, so the check inside the loop catches it before unwrapping further.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    // Reached when the chain ends at a Context that is not a ContextWrapper without passing an
    // Activity.
    return null
}
