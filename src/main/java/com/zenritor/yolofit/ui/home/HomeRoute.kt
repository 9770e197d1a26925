/*
 * Lists the destinations that home navigation can switch between.
 */
package com.zenritor.yolofit.ui.home

enum class HomeRoute {
    HOME,
    DEVICES,
    ABOUT,
    WEBVIEW,
    PROFILE,
    PREFERENCES,
    PRIVACY,
    ACCOUNT,
    TRENDS,
    MEASUREMENT_DETAIL
}
