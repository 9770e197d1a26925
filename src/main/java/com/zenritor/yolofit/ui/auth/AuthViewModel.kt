/*
 * Runs a two-step email sign-in flow and a set of account-management actions, and publishes all
 * screen state through one immutable state flow. A Firebase auth-state listener is registered in
 * init and removed in onCleared. On every sign-in or sign-out it resets the flow to the email step
 * and starts or stops the repository's realtime profile listener. Sign-in actions go through
 * runAuthAction, which reports failures as a toast; account actions take an onDone callback that
 * receives a Result instead. Most successful changes end by re-reading the profile through
 * loadProfileInternal, which is also what clears the loading flag.
 */
package com.zenritor.yolofit.ui.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.zenritor.yolofit.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The same FirebaseAuth instance is used both to register the auth listener and to reach the
 * application context for the preferences below.
 */
class AuthViewModel(
    private val repository: AuthRepository,
    private val firebaseAuth: FirebaseAuth
) : ViewModel() {
    /**
     * Opened lazily from the Firebase app context. The value survives process death, so a pending
     * email change can be resumed.
     */
    private val prefs: SharedPreferences by lazy {
        firebaseAuth.app.applicationContext.getSharedPreferences("yolofit_auth", Context.MODE_PRIVATE)
    }
    /**
     * The single key that holds an unconfirmed new email address. The change flows set it,
     * getPendingEmailUpdate reads it, and it is removed on confirmation or sign-out.
     */
    private val pendingEmailKey = "pending_email_update"
    /**
     * The initial state reads isSignedIn synchronously from the repository, and the profile stays
     * null until the auth listener loads it.
     */
    private val _uiState = MutableStateFlow(
        AuthUiState(isSignedIn = repository.isSignedIn, userProfile = null)
    )
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * Firebase calls a newly added auth-state listener once with the current state, so registering
     * it in init also triggers the first profile load. Every call returns the UI to the email step
     * and wipes the typed password and error, so a session that changes mid-flow never leaves the
     * password screen showing stale input.
     */
    private val authListener = FirebaseAuth.AuthStateListener {
        _uiState.update {
            it.copy(
                isSignedIn = repository.isSignedIn,
                authStep = AuthStep.EMAIL,
                passwordInput = "",
                errorMessage = null
            )
        }
        if (repository.isSignedIn) {
            startProfileRealtimeListener()
            loadProfile()
        } else {
            // On sign-out it stops realtime profile updates, forgets any pending email change and
            // blanks the shown profile.
            repository.stopUserProfileListener()
            clearPendingEmailUpdate()
            _uiState.update {
                it.copy(userProfile = null)
            }
        }
    }

    init {
        firebaseAuth.addAuthStateListener(authListener)
    }

    /**
     * Unregisters what init registered so the FirebaseAuth instance keeps no reference to this
     * cleared view model, and also stops the profile listener.
     */
    override fun onCleared() {
        firebaseAuth.removeAuthStateListener(authListener)
        repository.stopUserProfileListener()
        super.onCleared()
    }

    fun onEmailChanged(value: String) {
        // Typing in either field clears the toast and error, so old messages vanish as soon as the
        // user edits.
        _uiState.update { it.copy(emailInput = value, toastMessage = null, errorMessage = null) }
    }

    fun onPasswordChanged(value: String) {
        _uiState.update { it.copy(passwordInput = value, toastMessage = null, errorMessage = null) }
    }

    /**
     * First step: a blank trimmed email is ignored silently. If the address has providers but
     * "password" is not among them, the flow stays on the email step and shows a hint, e.g.
     * ["google.com"] gives "Google". An empty list sets shouldCreateAccount so the next step
     * registers, and a list containing "password" leads to sign-in.
     */
    fun continueWithEmail() {
        val email = uiState.value.emailInput.trim()
        if (email.isBlank()) return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    providerHintMessage = null,
                    toastMessage = null,
                    errorMessage = null
                )
            }
            try {
                val providers = repository.fetchProvidersForEmail(email)
                val hasPassword = providers.contains("password")
                if (providers.isNotEmpty() && !hasPassword) {
                    val providerHint = formatProviders(providers)
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            providerHintMessage = "Your email is already registered with another sign-in method. Please continue with $providerHint."
                        )
                    }
                    return@launch
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        emailInput = email,
                        shouldCreateAccount = providers.isEmpty(),
                        authStep = AuthStep.PASSWORD
                    )
                }
            } catch (error: Exception) {
                // A failed lookup shows the exception message as a toast, or a fixed fallback text
                // if the message is null.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        toastMessage = error.message ?: "校验邮箱失败"
                    )
                }
            }
        }
    }

    /**
     * Keeps the email and the shouldCreateAccount flag, which continueWithEmail recomputes on the
     * next attempt.
     */
    fun backToEmailStep() {
        _uiState.update {
            it.copy(authStep = AuthStep.EMAIL, passwordInput = "", providerHintMessage = null)
        }
    }

    fun clearProviderHint() {
        _uiState.update { it.copy(providerHintMessage = null) }
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    /**
     * Second step: it reads email, password and the create flag from one state snapshot before
     * launching. The password is not trimmed, and a blank email or password is ignored.
     */
    fun continueWithPassword() {
        val email = uiState.value.emailInput.trim()
        val password = uiState.value.passwordInput
        val shouldCreateAccount = uiState.value.shouldCreateAccount
        if (email.isBlank() || password.isBlank()) return

        runAuthAction {
            repository.signInOrRegister(
                email = email,
                password = password,
                preferSignUp = shouldCreateAccount
            )
            // Passes false only on the create-account path and null otherwise; the repository
            // decides what each value means. The reload afterwards is what ends the loading state
            // on success.
            repository.ensureUserProfile(if (shouldCreateAccount) false else null)
            loadProfileInternal()
        }
    }

    /**
     * Uses the email field without touching the loading flag, and reports both success and failure
     * only as a toast.
     */
    fun sendPasswordReset() {
        val email = uiState.value.emailInput.trim()
        if (email.isBlank()) return
        viewModelScope.launch {
            try {
                repository.sendPasswordReset(email)
                _uiState.update { it.copy(toastMessage = "Password reset email sent.") }
            } catch (error: Exception) {
                _uiState.update { it.copy(toastMessage = error.message ?: "发送重置邮件失败") }
            }
        }
    }

    /**
     * This and the other callback variants leave the UI state alone; the caller decides how to
     * show the Result.
     */
    fun sendPasswordResetForCurrentUser(onDone: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            try {
                repository.sendPasswordResetForCurrentUser()
                onDone(Result.success(Unit))
            } catch (error: Exception) {
                onDone(Result.failure(error))
            }
        }
    }

    fun signInWithGoogle(idToken: String) {
        runAuthAction {
            repository.signInWithGoogleIdToken(idToken)
            // Calls ensureUserProfile with the repository's default argument, unlike the email
            // path.
            repository.ensureUserProfile()
            loadProfileInternal()
        }
    }

    /**
     * The profile is reloaded before success is reported. If that reload throws, the callback
     * receives a failure even though the link call itself returned.
     */
    fun linkGoogleAccount(idToken: String, onDone: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            try {
                repository.linkGoogleIdToken(idToken)
                loadProfileInternal()
                onDone(Result.success(Unit))
            } catch (error: Exception) {
                onDone(Result.failure(error))
            }
        }
    }

    fun signInWithApple() {
        // Only shows a toast; nothing is sent to the repository.
        showToast("Apple sign-in is not supported on Android yet.")
    }

    /**
     * A synchronous read that needs no coroutine.
     */
    fun linkedProviderIds(): Set<String> = repository.linkedProviderIds()

    fun unlinkProvider(providerId: String, onDone: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            try {
                repository.unlinkProvider(providerId)
                loadProfileInternal()
                onDone(Result.success(Unit))
            } catch (error: Exception) {
                onDone(Result.failure(error))
            }
        }
    }

    fun changeEmailWithPassword(
        newEmail: String,
        currentPassword: String,
        onDone: (Result<Unit>) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // The new email is trimmed both for the repository call and for the stored pending
                // value. The pending value is saved only after the call returns without throwing.
                repository.changeEmailWithPassword(
                    newEmail = newEmail.trim(),
                    currentPassword = currentPassword
                )
                setPendingEmailUpdate(newEmail.trim())
                onDone(Result.success(Unit))
            } catch (error: Exception) {
                onDone(Result.failure(error))
            }
        }
    }

    fun changeEmailWithGoogleIdToken(newEmail: String, idToken: String, onDone: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            try {
                repository.changeEmailWithGoogleIdToken(newEmail.trim(), idToken)
                setPendingEmailUpdate(newEmail.trim())
                onDone(Result.success(Unit))
            } catch (error: Exception) {
                onDone(Result.failure(error))
            }
        }
    }

    fun changePasswordWithCurrentPassword(
        currentPassword: String,
        newPassword: String,
        onDone: (Result<Unit>) -> Unit
    ) {
        viewModelScope.launch {
            try {
                repository.changePasswordWithCurrentPassword(currentPassword, newPassword)
                onDone(Result.success(Unit))
            } catch (error: Exception) {
                onDone(Result.failure(error))
            }
        }
    }

    fun checkEmailUpdated(expectedEmail: String, onDone: (Result<Boolean>) -> Unit) {
        viewModelScope.launch {
            try {
                repository.reloadCurrentUser()
                val currentEmail = repository.currentEmail()
                val emailUpdated = currentEmail.equals(expectedEmail.trim(), ignoreCase = true)
                if (emailUpdated) {
                    clearPendingEmailUpdate()
                    loadProfileInternal()
                }
                onDone(Result.success(emailUpdated))
            } catch (error: Exception) {
                onDone(Result.failure(error))
            }
        }
    }

    fun setPendingEmailUpdate(email: String) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getPendingEmailUpdate sees the new value immediately.
        prefs.edit().putString(pendingEmailKey, email.trim()).apply()
    }

    /**
     * A stored value that is blank or only whitespace reads as null.
     */
    fun getPendingEmailUpdate(): String? =
        prefs.getString(pendingEmailKey, null)?.trim()?.takeIf { it.isNotBlank() }

    fun clearPendingEmailUpdate() {
        prefs.edit().remove(pendingEmailKey).apply()
    }

    fun uploadAvatar(imageBytes: ByteArray, onDone: (Result<String>) -> Unit) {
        viewModelScope.launch {
            try {
                // The uploaded image's URL is saved into the profile before the reload, and the
                // same URL is handed to the callback.
                val downloadUrl = repository.uploadAvatarImage(imageBytes)
                repository.updateAvatarUrl(downloadUrl)
                loadProfileInternal()
                onDone(Result.success(downloadUrl))
            } catch (error: Exception) {
                onDone(Result.failure(error))
            }
        }
    }

    fun showToast(message: String) {
        // Blank messages are dropped so the toast field is never set to empty text.
        if (message.isBlank()) return
        _uiState.update { it.copy(toastMessage = message) }
    }

    fun updatePreferences(
        language: String,
        weightUnit: String,
        heightUnit: String,
        onDone: (Result<Unit>) -> Unit
    ) {
        viewModelScope.launch {
            try {
                repository.updatePreferences(
                    language = language,
                    weightUnit = weightUnit,
                    heightUnit = heightUnit
                )
                loadProfileInternal()
                onDone(Result.success(Unit))
            } catch (error: Exception) {
                onDone(Result.failure(error))
            }
        }
    }

    fun updateMarketingOptIn(value: Boolean, onDone: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            try {
                repository.updateMarketingOptIn(value)
                loadProfileInternal()
                onDone(Result.success(Unit))
            } catch (error: Exception) {
                onDone(Result.failure(error))
            }
        }
    }

    fun deleteAccount(onDone: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            try {
                // Only forwards the repository's result; no UI state is changed here.
                repository.deleteAccount()
                onDone(Result.success(Unit))
            } catch (error: Exception) {
                onDone(Result.failure(error))
            }
        }
    }

    fun signOut() {
        // Stops realtime profile updates before signing out. The auth listener then clears the
        // profile and the pending email.
        repository.stopUserProfileListener()
        repository.signOut()
    }

    /**
     * Unlike the auth actions, a failure here sets errorMessage rather than a toast. On success,
     * loadProfileInternal clears the loading flag.
     */
    fun loadProfile() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                loadProfileInternal()
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = error.message ?: "获取资料失败")
                }
            }
        }
    }

    fun saveProfile(
        displayName: String,
        heightCmText: String,
        gender: Int,
        birthDate: String,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                // Input is normalised before saving. Non-integer height text such as "170.5" or ""
                // becomes null, a negative gender such as -1 becomes null, and a blank birth date
                // becomes null.
                repository.updateProfile(
                    displayName = displayName.trim(),
                    heightCm = heightCmText.toIntOrNull(),
                    gender = gender.takeIf { it >= 0 },
                    birthDate = birthDate.takeIf { it.isNotBlank() }
                )
                loadProfileInternal()
                onResult?.invoke(true)
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = error.message ?: "保存资料失败")
                }
                onResult?.invoke(false)
            }
        }
    }

    /**
     * This shared wrapper clears isLoading only on failure. On success the action must clear it
     * itself, which every caller does by ending with loadProfileInternal.
     */
    private fun runAuthAction(action: suspend () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, toastMessage = null, errorMessage = null) }
            try {
                action()
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(isLoading = false, toastMessage = error.message ?: "操作失败")
                }
            }
        }
    }

    /**
     * Clears the loading flag for most successful flows. Exceptions from getUserProfile are not
     * caught here and reach the caller's catch block.
     */
    private suspend fun loadProfileInternal() {
        val profile = repository.getUserProfile()
        _uiState.update { it.copy(isLoading = false, userProfile = profile) }
    }

    /**
     * Realtime snapshots replace the profile and end any loading state. Errors set errorMessage
     * but leave isLoading as it was.
     */
    private fun startProfileRealtimeListener() {
        repository.startUserProfileListener(
            onProfileChanged = { profile ->
                _uiState.update { it.copy(isLoading = false, userProfile = profile) }
            },
            onError = { error ->
                _uiState.update { it.copy(errorMessage = error.message ?: "Profile sync failed") }
            }
        )
    }

    /**
     * Maps known provider IDs to display names and passes unknown IDs through unchanged, e.g.
     * ["apple.com", "google.com"] becomes "Apple, Google".
     */
    private fun formatProviders(providers: List<String>): String =
        providers.map { providerId ->
            when (providerId) {
                "google.com" -> "Google"
                "apple.com" -> "Apple"
                "password" -> "Email"
                else -> providerId
            }
        }.joinToString(", ")
}
