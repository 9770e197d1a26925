/*
 * Wraps Firebase Auth, Cloud Storage, Firestore and a cloud-function client for sign-in,
 * account-security changes, avatar upload and user-profile reads and writes. Profile reads arrive
 * two ways: a one-shot `user_get` call in getUserProfile, and a live Firestore snapshot listener
 * on `users/{uid}`. Both ways build a UserProfile with the same defaults and store it in the local
 * UserProfileDao. All profile writes go through cloud functions rather than Firestore directly.
 * Each Firebase Task is bridged into a coroutine by awaitResult at the end of the file.
 */
package com.zenritor.yolofit.data.repository

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.zenritor.yolofit.data.local.dao.UserProfileDao
import com.zenritor.yolofit.data.local.entity.UserProfileEntity
import com.zenritor.yolofit.data.model.UserProfile
import com.zenritor.yolofit.data.network.CloudFunctionsClient
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Most account methods need `auth.currentUser`; they throw IllegalStateException when nobody is
 * signed in, while the listener, linkedProviderIds and deleteAccount return quietly instead.
 */
class AuthRepository(
    private val auth: FirebaseAuth,
    private val functionsClient: CloudFunctionsClient,
    private val userProfileDao: UserProfileDao,
    private val storage: FirebaseStorage = FirebaseStorage.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Holds at most one live registration; startUserProfileListener and stopUserProfileListener
     * are the only writers.
     */
    private var userProfileListener: ListenerRegistration? = null
    /**
     * Used only to move the Room write out of the snapshot callback; it is never cancelled, so a
     * launched insert can still finish after the listener is stopped.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    val isSignedIn: Boolean
        get() = auth.currentUser != null

    /**
     * Returns an empty string rather than null when there is no user or no email, so callers check
     * with isBlank.
     */
    fun currentEmail(): String = auth.currentUser?.email ?: ""

    suspend fun signIn(email: String, password: String) {
        auth.signInWithEmailAndPassword(email, password).awaitResult()
    }

    suspend fun signUp(email: String, password: String) {
        auth.createUserWithEmailAndPassword(email, password).awaitResult()
    }

    suspend fun sendPasswordReset(email: String) {
        auth.sendPasswordResetEmail(email).awaitResult()
    }

    /**
     * Fails early for accounts with no email, such as some Google-only sign-ins, instead of
     * sending a request with an empty address.
     */
    suspend fun sendPasswordResetForCurrentUser() {
        val email = currentEmail().trim()
        if (email.isBlank()) {
            throw IllegalStateException("No linked email for this account")
        }
        sendPasswordReset(email)
    }

    /**
     * Calls the lookup without an auth token, since it runs before sign-in; a response with no
     * `providers` array yields an empty list, not an error.
     */
    suspend fun fetchProvidersForEmail(email: String): List<String> {
        val response = functionsClient.callFunction(
            path = "user_auth_lookup",
            method = "POST",
            body = mapOf("email" to email),
            requiresAuth = false
        )
        val providers = response.optJSONArray("providers") ?: return emptyList()
        return (0 until providers.length()).map { index -> providers.optString(index) }
    }

    /**
     * Tries the preferred action first and falls back to the other only on one specific error
     * code. For example, with preferSignUp true and an existing address, signUp fails with
     * ERROR_EMAIL_ALREADY_IN_USE and signIn runs with the same password. Any other error,
     * including a non-Firebase exception whose code is null, is rethrown.
     */
    suspend fun signInOrRegister(email: String, password: String, preferSignUp: Boolean) {
        if (preferSignUp) {
            try {
                signUp(email, password)
            } catch (error: Exception) {
                val code = (error as? FirebaseAuthException)?.errorCode
                if (code == "ERROR_EMAIL_ALREADY_IN_USE") {
                    signIn(email, password)
                } else {
                    throw error
                }
            }
        } else {
            try {
                signIn(email, password)
            } catch (error: Exception) {
                val code = (error as? FirebaseAuthException)?.errorCode
                if (code == "ERROR_USER_NOT_FOUND") {
                    signUp(email, password)
                } else {
                    throw error
                }
            }
        }
    }

    suspend fun signInWithGoogleIdToken(idToken: String) {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential).awaitResult()
    }

    suspend fun linkGoogleIdToken(idToken: String) {
        val user = auth.currentUser ?: throw IllegalStateException("User not signed in")
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        user.linkWithCredential(credential).awaitResult()
    }

    suspend fun unlinkProvider(providerId: String) {
        val user = auth.currentUser ?: throw IllegalStateException("User not signed in")
        user.unlink(providerId).awaitResult()
    }

    /**
     * Firebase requires recent sign-in for email changes, so the user first re-proves the current
     * password. verifyBeforeUpdateEmail only sends a verification message, and the address changes
     * after the user confirms it.
     */
    suspend fun changeEmailWithPassword(newEmail: String, currentPassword: String) {
        val user = auth.currentUser ?: throw IllegalStateException("User not signed in")
        val email = currentEmail().trim()
        if (email.isBlank()) {
            throw IllegalStateException("No linked email for this account")
        }
        val credential = EmailAuthProvider.getCredential(email, currentPassword)
        user.reauthenticate(credential).awaitResult()
        user.verifyBeforeUpdateEmail(newEmail).awaitResult()
    }

    suspend fun changeEmailWithGoogleIdToken(newEmail: String, idToken: String) {
        val user = auth.currentUser ?: throw IllegalStateException("User not signed in")
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        user.reauthenticate(credential).awaitResult()
        user.verifyBeforeUpdateEmail(newEmail).awaitResult()
    }

    /**
     * Reauthentication must finish before updatePassword; a stale session would otherwise make the
     * update fail.
     */
    suspend fun changePasswordWithCurrentPassword(currentPassword: String, newPassword: String) {
        val user = auth.currentUser ?: throw IllegalStateException("User not signed in")
        val email = currentEmail().trim()
        if (email.isBlank()) {
            throw IllegalStateException("No linked email for this account")
        }
        val credential = EmailAuthProvider.getCredential(email, currentPassword)
        user.reauthenticate(credential).awaitResult()
        user.updatePassword(newPassword).awaitResult()
    }

    suspend fun reloadCurrentUser() {
        val user = auth.currentUser ?: throw IllegalStateException("User not signed in")
        user.reload().awaitResult()
    }

    /**
     * The random UUID gives every upload a distinct object path, so the returned download URL is
     * never shadowed by a later upload. The URL is only returned here; updateAvatarUrl must be
     * called to record it on the profile.
     */
    suspend fun uploadAvatarImage(imageBytes: ByteArray): String {
        val uid = auth.currentUser?.uid ?: throw IllegalStateException("User not signed in")
        val ref = storage.reference.child("avatars/$uid-${UUID.randomUUID()}.jpg")
        val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
        ref.putBytes(imageBytes, metadata).awaitResult()
        val downloadUrl = ref.downloadUrl.awaitResult()
        return downloadUrl.toString()
    }

    suspend fun updateAvatarUrl(avatarUrl: String) {
        functionsClient.callFunction(
            path = "user_update",
            method = "POST",
            body = mapOf("avatarUrl" to avatarUrl)
        )
    }

    /**
     * Removes any previous registration first, so repeated calls never stack listeners. Each
     * snapshot with data is mapped, written to the cache on the IO scope, and passed to
     * onProfileChanged without waiting for the write. A missing document (null data) is ignored
     * silently.
     */
    fun startUserProfileListener(onProfileChanged: (UserProfile) -> Unit, onError: (Throwable) -> Unit = {}) {
        val user = auth.currentUser ?: return
        val uid = user.uid
        stopUserProfileListener()
        userProfileListener = firestore.collection("users")
            .document(uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    onError(error)
                    return@addSnapshotListener
                }
                val data = snapshot?.data ?: return@addSnapshotListener
                val profile = mapToUserProfile(data)
                scope.launch {
                    userProfileDao.insertUserProfile(UserProfileEntity.fromModel(uid, profile))
                }
                onProfileChanged(profile)
            }
    }

    fun stopUserProfileListener() {
        userProfileListener?.remove()
        userProfileListener = null
    }

    fun signOut() {
        auth.signOut()
    }

    /**
     * Sends a null body instead of an empty map when no opt-in value is given.
     */
    suspend fun ensureUserProfile(marketingOptIn: Boolean? = null) {
        val body = mutableMapOf<String, Any>()
        if (marketingOptIn != null) {
            body["marketingOptIn"] = marketingOptIn
        }
        functionsClient.callFunction(
            path = "user_init",
            method = "POST",
            body = body.ifEmpty { null }
        )
    }

    /**
     * Accepts the profile either wrapped in a `data` object or at the top level. A successful
     * fetch refreshes the cache. Any exception in the try block, including a parse failure, falls
     * back to the cached row, and the original error is rethrown only when no row exists. Unlike
     * mapToUserProfile, a present but blank `email` is kept here; currentEmail() is used only when
     * the key is absent.
     */
    suspend fun getUserProfile(): UserProfile {
        val user = auth.currentUser ?: throw IllegalStateException("User not signed in")
        val uid = user.uid
        return try {
            val payload = functionsClient.callFunction(
                path = "user_get",
                method = "POST",
                body = null
            )
            val payloadBody = payload.optJSONObject("data") ?: payload
            val bodyProfile = payloadBody.optJSONObject("bodyProfile")
            val preferences = payloadBody.optJSONObject("preferences")
            val profile = UserProfile(
                email = payloadBody.optString("email", currentEmail()),
                displayName = payloadBody.optString("displayName", ""),
                profileComplete = normalizeBool(payloadBody.opt("profileComplete")),
                avatarUrl = payloadBody.optString("avatarUrl", ""),
                heightCm = normalizeInt(bodyProfile?.opt("heightCm")),
                gender = normalizeInt(bodyProfile?.opt("gender")),
                birthDate = bodyProfile?.optString("birthDate")?.takeIf { it.isNotBlank() },
                language = preferences?.optString("language")?.takeIf { it.isNotBlank() } ?: "zh",
                weightUnit = preferences?.optString("weightUnit")?.takeIf { it.isNotBlank() } ?: "kg",
                heightUnit = preferences?.optString("heightUnit")?.takeIf { it.isNotBlank() } ?: "cm",
                marketingOptIn = normalizeBool(preferences?.opt("marketingOptIn"))
            )
            userProfileDao.insertUserProfile(UserProfileEntity.fromModel(uid, profile))
            profile
        } catch (error: Exception) {
            // Fall back to the locally cached profile when the remote fetch fails
            userProfileDao.getUserProfile(uid).first()?.toModel() ?: throw error
        }
    }

    suspend fun updateProfile(
        displayName: String,
        heightCm: Int?,
        gender: Int?,
        birthDate: String?
    ) {
        // Complete only when all four fields are filled; for example, a blank birthDate makes it
        // false even when the other three are set.
        val profileComplete = displayName.isNotBlank() &&
            heightCm != null &&
            gender != null &&
            !birthDate.isNullOrBlank()
        // Sends a fractional foot value alongside centimetres, e.g. 170 cm gives 170 / 30.48 ≈
        // 5.577 ft; both are null when heightCm is null.
        val heightFt = heightCm?.let { it / 30.48 }

        val body = mutableMapOf(
            "displayName" to displayName,
            "profileComplete" to profileComplete,
            "bodyProfile" to mapOf(
                "heightCm" to heightCm,
                "heightFt" to heightFt,
                "gender" to gender,
                "birthDate" to birthDate
            )
        )
        functionsClient.callFunction(
            path = "user_update",
            method = "POST",
            body = body
        )
    }

    suspend fun updatePreferences(
        language: String,
        weightUnit: String,
        heightUnit: String
    ) {
        val body = mapOf(
            "preferences" to mapOf(
                "language" to language,
                "weightUnit" to weightUnit,
                "heightUnit" to heightUnit
            )
        )
        functionsClient.callFunction(
            path = "user_update",
            method = "POST",
            body = body
        )
    }

    suspend fun updateMarketingOptIn(value: Boolean) {
        // Sends only the opt-in flag inside `preferences`; whether the other preference keys
        // survive depends on how `user_update` merges nested objects.
        val body = mapOf("preferences" to mapOf("marketingOptIn" to value))
        functionsClient.callFunction(
            path = "user_update",
            method = "POST",
            body = body
        )
    }

    /**
     * Drops the `firebase` entry that providerData includes for the user record itself, leaving
     * sign-in providers such as `password` or `google.com`.
     */
    fun linkedProviderIds(): Set<String> {
        val user = auth.currentUser ?: return emptySet()
        return user.providerData.mapNotNull { provider ->
            provider.providerId
        }.filter { it != "firebase" }.toSet()
    }

    /**
     * Runs the server-side deletion first, then deletes the Auth user; if the server call throws,
     * the Auth account stays untouched.
     */
    suspend fun deleteAccount() {
        functionsClient.callFunction(
            path = "user_delete",
            method = "POST",
            body = null
        )
        val user = auth.currentUser ?: return
        user.delete().awaitResult()
    }

    /**
     * Accepts loosely typed flags: true, 2, "TRUE" and "1" give true, while "yes", null and any
     * other type give false.
     */
    private fun normalizeBool(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true) || value == "1"
            else -> false
        }
    }

    /**
     * Fractions are truncated, so 170.9 becomes 170, but the string "170.5" fails toIntOrNull and
     * becomes null; unlisted types such as Short also give null.
     */
    private fun normalizeInt(value: Any?): Int? {
        return when (value) {
            is Int -> value
            is Long -> value.toInt()
            is Double -> value.toInt()
            is Float -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    }

    /**
     * Firestore returns nested maps and numbers as Long or Double, so safe casts plus normalizeInt
     * and normalizeBool keep bad field types from throwing. Blank strings fall back to the same
     * defaults as getUserProfile (zh, kg, cm).
     */
    private fun mapToUserProfile(data: Map<String, Any>): UserProfile {
        val bodyProfile = data["bodyProfile"] as? Map<*, *>
        val preferences = data["preferences"] as? Map<*, *>
        return UserProfile(
            email = (data["email"] as? String)?.takeIf { it.isNotBlank() }
                ?: currentEmail(),
            displayName = data["displayName"] as? String ?: "",
            profileComplete = normalizeBool(data["profileComplete"]),
            avatarUrl = data["avatarUrl"] as? String ?: "",
            heightCm = normalizeInt(bodyProfile?.get("heightCm")),
            gender = normalizeInt(bodyProfile?.get("gender")),
            birthDate = (bodyProfile?.get("birthDate") as? String)?.takeIf { it.isNotBlank() },
            language = (preferences?.get("language") as? String)?.takeIf { it.isNotBlank() } ?: "zh",
            weightUnit = (preferences?.get("weightUnit") as? String)?.takeIf { it.isNotBlank() } ?: "kg",
            heightUnit = (preferences?.get("heightUnit") as? String)?.takeIf { it.isNotBlank() } ?: "cm",
            marketingOptIn = normalizeBool(preferences?.get("marketingOptIn"))
        )
    }
}

/**
 * Suspends until the Task completes, resuming with its result or rethrowing its exception at the
 * call site.
 */
private suspend fun <T> Task<T>.awaitResult(): T {
    return suspendCancellableCoroutine { cont ->
        addOnSuccessListener { cont.resume(it) }
        addOnFailureListener { cont.resumeWithException(it) }
    }
}
