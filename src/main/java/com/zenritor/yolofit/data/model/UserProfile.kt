/*
 * Immutable user profile in which every field has a default, so UserProfile() yields empty
 * strings, false flags, and null height, gender and birth date.
 */
package com.zenritor.yolofit.data.model

data class UserProfile(
    val email: String = "",
    val displayName: String = "",
    val profileComplete: Boolean = false,
    val avatarUrl: String = "",
    val heightCm: Int? = null,
    val gender: Int? = null,
    val birthDate: String? = null,
    val language: String = "zh",
    val weightUnit: String = "kg",
    val heightUnit: String = "cm",
    val marketingOptIn: Boolean = false
)
