/*
 * Chooses the one top-level screen from the collected auth state and a local profile-editor flag.
 * Signed-out users get the sign-in screen, and signed-in users with an incomplete profile get a
 * required profile form. Everyone else gets the home container, or the profile editor when home
 * asks for it. Auth actions go to the auth view model by method reference, so the branch order is
 * the only logic here.
 */
package com.zenritor.yolofit.ui

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenritor.yolofit.ui.auth.AuthScreen
import com.zenritor.yolofit.ui.auth.AuthViewModel
import com.zenritor.yolofit.ui.device.AddDeviceFlowViewModel
import com.zenritor.yolofit.ui.device.DeviceViewModel
import com.zenritor.yolofit.ui.home.HomeContainer
import com.zenritor.yolofit.ui.home.MeasurementViewModel
import com.zenritor.yolofit.ui.profile.ProfileScreen

@Composable
fun AppRoot(
    authViewModel: AuthViewModel,
    deviceViewModel: DeviceViewModel,
    measurementViewModel: MeasurementViewModel,
    addDeviceFlowViewModel: AddDeviceFlowViewModel
) {
    // Collecting the state flow recomposes this function on every auth change, which moves the
    // user between branches after sign-in, profile save or sign-out.
    val authState by authViewModel.uiState.collectAsState()
    // Kept with remember, so it survives recomposition but resets to false whenever this function
    // leaves composition.
    var showProfile by remember { mutableStateOf(false) }

    Scaffold { padding ->
        when {
            // Branches are checked top to bottom, so sign-in outranks profile completion and both
            // outrank showProfile, which is ignored while either earlier case holds.
            !authState.isSignedIn -> {
                AuthScreen(
                    state = authState,
                    onEmailChanged = authViewModel::onEmailChanged,
                    onPasswordChanged = authViewModel::onPasswordChanged,
                    onContinueWithEmail = authViewModel::continueWithEmail,
                    onContinueWithPassword = authViewModel::continueWithPassword,
                    onBackToEmailStep = authViewModel::backToEmailStep,
                    onSendPasswordReset = authViewModel::sendPasswordReset,
                    onGoogleIdToken = authViewModel::signInWithGoogle,
                    onShowToast = authViewModel::showToast,
                    onClearProviderHint = authViewModel::clearProviderHint,
                    onClearToast = authViewModel::clearToast,
                    paddingValues = padding
                )
            }
            // Closing this first-time form signs the user out, and with autoSaveOnChange off the
            // profile is written only through onSave.
            authState.needsProfileCompletion -> {
                ProfileScreen(
                    profile = authState.userProfile,
                    isEditMode = false,
                    avatarUrl = authState.userProfile?.avatarUrl,
                    onSave = authViewModel::saveProfile,
                    onUploadAvatar = authViewModel::uploadAvatar,
                    autoSaveOnChange = false,
                    onClose = authViewModel::signOut,
                    paddingValues = padding
                )
            }
            showProfile -> {
                // Editing an existing profile; the last action closes the screen instead of signing out
                ProfileScreen(
                    profile = authState.userProfile,
                    isEditMode = true,
                    avatarUrl = authState.userProfile?.avatarUrl,
                    onSave = authViewModel::saveProfile,
                    onUploadAvatar = authViewModel::uploadAvatar,
                    autoSaveOnChange = true,
                    onClose = { showProfile = false },
                    paddingValues = padding
                )
            }
            else -> {
                // A missing profile or display name gives an empty string, not null.
                val userName = authState.userProfile?.displayName.orEmpty()
                // Unlike the other three screens, home is not given the Scaffold padding.
                HomeContainer(
                    userName = userName,
                    onSignOut = authViewModel::signOut,
                    onOpenProfile = { showProfile = true },
                    deviceViewModel = deviceViewModel,
                    authViewModel = authViewModel,
                    measurementViewModel = measurementViewModel,
                    addDeviceFlowViewModel = addDeviceFlowViewModel
                )
            }
        }
    }
}
