/*
 * Maps a stored user profile row to and from the UserProfile model field by field; the entity adds
 * only userId, which the model does not have.
 */
package com.zenritor.yolofit.data.local.entity

import com.zenritor.yolofit.data.model.UserProfile

data class UserProfileEntity(
    val userId: String,
    val email: String,
    val displayName: String,
    val profileComplete: Boolean,
    val avatarUrl: String,
    val heightCm: Int?,
    val gender: Int?,
    val birthDate: String?,
    val language: String,
    val weightUnit: String,
    val heightUnit: String,
    val marketingOptIn: Boolean
) {
    /**
     * Copies every field except userId, so the returned model carries no owner; callers that need
     * the id must keep it from the entity.
     */
    fun toModel(): UserProfile {
        return UserProfile(
            email = email,
            displayName = displayName,
            profileComplete = profileComplete,
            avatarUrl = avatarUrl,
            heightCm = heightCm,
            gender = gender,
            birthDate = birthDate,
            language = language,
            weightUnit = weightUnit,
            heightUnit = heightUnit,
            marketingOptIn = marketingOptIn
        )
    }

    companion object {
        /**
         * userId is passed in separately because the model has none; fromModel(id, m).toModel()
         * yields a model with the same field values as m.
         */
        fun fromModel(userId: String, model: UserProfile): UserProfileEntity {
            return UserProfileEntity(
                userId = userId,
                email = model.email,
                displayName = model.displayName,
                profileComplete = model.profileComplete,
                avatarUrl = model.avatarUrl,
                heightCm = model.heightCm,
                gender = model.gender,
                birthDate = model.birthDate,
                language = model.language,
                weightUnit = model.weightUnit,
                heightUnit = model.heightUnit,
                marketingOptIn = model.marketingOptIn
            )
        }
    }
}
