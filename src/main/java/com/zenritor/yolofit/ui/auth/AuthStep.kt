/*
 * Names the two stages of the sign-in form; the email stage comes first.
 */
package com.zenritor.yolofit.ui.auth

enum class AuthStep {
    EMAIL,
    PASSWORD,
}
