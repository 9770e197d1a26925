package com.zenritor.yolofit.ui.settings

/**
 * File-private: code outside this file cannot reference these page values.
 */
private enum class AccountSubPage {
    MAIN,
    EMAIL_DETAIL,
    EMAIL_CHANGE,
    EMAIL_VERIFY_PASSWORD,
    PASSWORD
}
