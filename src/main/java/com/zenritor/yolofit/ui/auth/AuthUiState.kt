/*
 * Holds one immutable snapshot of the sign-in screen, with its inputs, current step, pending
 * messages and profile; the defaults describe a signed-out email step.
 */
package com.zenritor.yolofit.ui.auth

import com.zenritor.yolofit.data.model.UserProfile

data class AuthUiState(
    val isLoading: Boolean = false,
    val isSignedIn: Boolean = false,
    val emailInput: String = "",
    val passwordInput: String = "",
    val authStep: AuthStep = AuthStep.EMAIL,
    val shouldCreateAccount: Boolean = false,
    val providerHintMessage: String? = null,
    val toastMessage: String? = null,
    val errorMessage: String? = null,
    val userProfile: UserProfile? = null,
) {
    /**
     * True when signed in but no profile is loaded yet or it is marked incomplete.
     */
    val needsProfileCompletion: Boolean
        get() = isSignedIn && (userProfile == null || !userProfile.profileComplete)
}
