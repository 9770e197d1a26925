/*
 * Acts as the signed-in shell: it collects the auth, measurement and device view models' states
 * and shows one screen at a time. Navigation lives in local Compose state, as a current route plus
 * a back stack of the routes left behind, and every screen gets the same back function. The
 * measurement flow is a separate flag that covers every route while it is set. When the flow
 * completes, its new record opens in the detail screen.
 */
package com.zenritor.yolofit.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenritor.yolofit.ui.about.AboutYoloScreen
import com.zenritor.yolofit.ui.auth.AuthViewModel
import com.zenritor.yolofit.ui.device.AddDeviceFlowViewModel
import com.zenritor.yolofit.ui.device.DeviceManagementScreen
import com.zenritor.yolofit.ui.device.DeviceViewModel
import com.zenritor.yolofit.ui.settings.AccountScreen
import com.zenritor.yolofit.ui.settings.PreferencesScreen
import com.zenritor.yolofit.ui.settings.PrivacySettingsScreen
import com.zenritor.yolofit.ui.settings.SettingsScreen
import com.zenritor.yolofit.ui.settings.WebPageScreen

/**
 * Shows one screen per HomeRoute. Each route opened from another is pushed on a back stack, so
 * system Back and each screen's back arrow return to the route it came from.
 */
@Composable
fun HomeContainer(
    userName: String,
    onSignOut: () -> Unit,
    onOpenProfile: () -> Unit,
    deviceViewModel: DeviceViewModel,
    authViewModel: AuthViewModel,
    measurementViewModel: MeasurementViewModel,
    addDeviceFlowViewModel: AddDeviceFlowViewModel
) {
    val authState by authViewModel.uiState.collectAsState()
    val measurementState by measurementViewModel.uiState.collectAsState()
    val deviceState by deviceViewModel.uiState.collectAsState()
    // Falls back to "kg" until a profile with a weight unit is loaded.
    val weightUnit = authState.userProfile?.weightUnit ?: "kg"

    var route by remember { mutableStateOf(HomeRoute.HOME) }
    val backStack = remember { mutableStateListOf<HomeRoute>() }
    // The title and url of the page that WEBVIEW shows, set by openWebPage just before it opens
    // that route.
    var webPage by remember { mutableStateOf("" to "") }
    var measurementId by remember { mutableStateOf("") }
    var measuring by remember { mutableStateOf(false) }

    // The route being left is pushed even if it is already on the stack, so Back retraces the
    // exact path: HOME, PROFILE, DEVICES, then Back twice gives PROFILE and then HOME.
    fun open(next: HomeRoute) {
        backStack.add(route)
        route = next
    }

    fun back() {
        // With an empty stack this lands on HOME.
        route = backStack.removeLastOrNull() ?: HomeRoute.HOME
    }

    val openWebPage: (String, String) -> Unit = { title, url ->
        webPage = title to url
        open(HomeRoute.WEBVIEW)
    }

    // Keyed on Unit, so both loads start once when the container enters composition and not on
    // each recomposition.
    LaunchedEffect(Unit) {
        measurementViewModel.bootstrapMeasurements()
        deviceViewModel.bootstrapDevices()
    }

    // At HOME with no measurement running, the handler is disabled and system Back goes to the
    // next handler.
    BackHandler(enabled = measuring || route != HomeRoute.HOME) {
        // Back inside the measurement flow only closes it; the route and the back stack stay as
        // they were.
        if (measuring) measuring = false else back()
    }

    // While measuring, the route screen leaves composition entirely; route and backStack are
    // remembered here, so closing the flow returns to the same route.
    if (measuring) {
        // The newest bound device comes first in the list, and it is the one measured with.
        MeasurementFlowScreen(
            measurementViewModel = measurementViewModel,
            profile = authState.userProfile,
            activeDevice = deviceState.devices.firstOrNull(),
            onCompleted = { recordId ->
                measuring = false
                measurementId = recordId
                open(HomeRoute.MEASUREMENT_DETAIL)
            },
            onClose = { measuring = false }
        )
        return
    }

    when (route) {
        HomeRoute.HOME -> HomeScreen(
            userName = userName,
            state = measurementState,
            weightUnit = weightUnit,
            onMeasure = { measuring = true },
            onOpenMeasurement = { id ->
                measurementId = id
                open(HomeRoute.MEASUREMENT_DETAIL)
            },
            onOpenTrends = { open(HomeRoute.TRENDS) },
            onOpenDevices = { open(HomeRoute.DEVICES) },
            onOpenProfile = { open(HomeRoute.PROFILE) }
        )
        HomeRoute.PROFILE -> SettingsScreen(
            userName = userName,
            onEditProfile = onOpenProfile,
            onOpenDevices = { open(HomeRoute.DEVICES) },
            onOpenPreferences = { open(HomeRoute.PREFERENCES) },
            onOpenPrivacy = { open(HomeRoute.PRIVACY) },
            onOpenAccount = { open(HomeRoute.ACCOUNT) },
            onOpenAbout = { open(HomeRoute.ABOUT) },
            onSignOut = onSignOut,
            onBack = ::back
        )
        HomeRoute.DEVICES -> DeviceManagementScreen(deviceViewModel, addDeviceFlowViewModel, onBack = ::back)
        HomeRoute.PREFERENCES -> PreferencesScreen(authViewModel, onBack = ::back)
        HomeRoute.PRIVACY -> PrivacySettingsScreen(authViewModel, onOpenWebPage = openWebPage, onBack = ::back)
        HomeRoute.ABOUT -> AboutYoloScreen(onBack = ::back, onOpenWebPage = openWebPage)
        HomeRoute.WEBVIEW -> WebPageScreen(title = webPage.first, url = webPage.second, onBack = ::back)
        // A deleted account takes the same onSignOut path as signing out.
        HomeRoute.ACCOUNT -> AccountScreen(authViewModel, onAccountDeleted = onSignOut, onBack = ::back)
        // The Trends action reloads through measurementViewModel.refresh, and the result reaches
        // both this screen and HomeScreen through measurementState.
        HomeRoute.TRENDS -> TrendsScreen(
            history = measurementState.history,
            weightUnit = weightUnit,
            isLoading = measurementState.isLoading,
            errorMessage = measurementState.errorMessage,
            onAction = { measurementViewModel.refresh() },
            onBack = ::back
        )
        // measurementId is set before every open of this route: by a history tap, by the latest
        // card or by a finished measurement.
        HomeRoute.MEASUREMENT_DETAIL -> MeasurementDetailScreen(
            measurementViewModel = measurementViewModel,
            measurementId = measurementId,
            weightUnit = weightUnit,
            onBack = ::back
        )
    }
}
