/*
 * Runs one body-composition measurement on a Bluetooth scale as a Compose screen. It checks the
 * profile and the active device, asks for Bluetooth permissions, then starts a BLE client whose
 * callbacks update on-screen stage state. When the client reports a reading, the screen submits it
 * through the view model. The flow functions and the UI share a few pieces of Compose state:
 * stage, message, error flag, error text and a retry counter. Setting the error flag swaps the
 * progress view for an error panel whose code and advice come from errorContentFor, and Retry goes
 * back through the same permission check used on first launch.
 */
package com.zenritor.yolofit.ui.home

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.zenritor.yolofit.R
import com.zenritor.yolofit.data.model.DeviceModel
import com.zenritor.yolofit.data.model.UserProfile
import com.zenritor.yolofit.ui.theme.yoloPrimaryButtonColors
import java.util.Calendar

/**
 * onCompleted receives the saved record id; when it is null, a successful upload closes the screen
 * through onClose instead.
 */
@Composable
fun MeasurementFlowScreen(
    measurementViewModel: MeasurementViewModel,
    profile: UserProfile?,
    activeDevice: DeviceModel?,
    onCompleted: ((String) -> Unit)? = null,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on context, so one client instance serves start, the stop after success and the stop
    // in onDispose unless the context changes.
    val bleClient = remember(context) { BleIvcMeasurementClient(context) }
    // The stage and message start here, and Retry restores the same pair before starting over.
    var runtimeStage by remember { mutableStateOf(MeasurementRuntimeStage.WAITING_LINK) }
    var runtimeMessage by remember { mutableStateOf("Hold handles, stand barefoot") }
    var hasError by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    // Only ever grows; each increment restarts the LaunchedEffect keyed on it, and 0 means no
    // permission grant has happened yet.
    var retryTick by remember { mutableStateOf(0) }
    // A missing profile or language counts as "en", while a value such as "zh-CN" or "ZH" gives
    // true.
    val isZh = (profile?.language ?: "en").startsWith("zh", ignoreCase = true)

    // Checks run in order: profile fields, device type, then age. The first failure sets hasError
    // and an "[Exx]" tagged message and returns without touching the client.
    fun startRealFlow() {
        if (profile == null || profile.heightCm == null || profile.gender == null ||
            profile.birthDate.isNullOrBlank()
        ) {
            hasError = true
            errorMessage = "[E08] Please complete profile first (gender, height, birth date)."
            return
        }
        // Only a non-blank connectType other than "BLE-IVC" is rejected, so a null device or a
        // device with a null or blank type passes through.
        if (!activeDevice?.connectType.isNullOrBlank() && activeDevice?.connectType != "BLE-IVC") {
            hasError = true
            errorMessage = "[E07] Current device is not supported in this measurement flow."
            return
        }
        // computeAge already returns null for a malformed date or an age that is not above zero,
        // so both cases land in this branch.
        val age = computeAge(profile.birthDate)
        if (age == null || age <= 0) {
            hasError = true
            errorMessage = "[E08] Invalid birth date. Please update profile."
            return
        }
        // Clearing the flag before start puts the progress column back on screen while the client
        // works.
        hasError = false
        // onStage drives the icon and text, and onMeasurementReady switches to UPLOADING before
        // submitting. The MAC address and connect type prefer the active device, falling back to
        // the parsed MAC and "BLE-IVC" when no device is set.
        bleClient.start(
            profile = MeasurementProfile(
                gender = profile.gender,
                age = age,
                heightCm = profile.heightCm,
                weightUnit = profile.weightUnit
            ),
            targetMacAddress = activeDevice?.macAddress,
            onStage = { stage, message ->
                runtimeStage = stage
                runtimeMessage = message
            },
            onMeasurementReady = { parsed ->
                runtimeStage = MeasurementRuntimeStage.UPLOADING
                runtimeMessage = "Calculating data"
                measurementViewModel.submitMeasurement(
                    weight = parsed.weightKg,
                    macAddress = activeDevice?.macAddress ?: parsed.macAddress,
                    connectType = activeDevice?.connectType ?: "BLE-IVC",
                    algorithmType = activeDevice?.algorithmType,
                    age = age,
                    heightCm = profile.heightCm,
                    gender = profile.gender,
                    heartRate = parsed.heartRate,
                    impedancePayload = parsed.impedancePayload,
                    measurementType = parsed.measurementType
                ) { result ->
                    result.onSuccess { recordId ->
                        bleClient.stop()
                        // invoke returns Unit, which is non-null, so onClose runs only when
                        // onCompleted itself is null.
                        onCompleted?.invoke(recordId) ?: onClose()
                    }
                    // On failure the client is not stopped here, and the error panel then offers
                    // Retry.
                    result.onFailure {
                        hasError = true
                        // The "[E09]" prefix makes errorContentFor show the upload panel whatever
                        // the exception text says; a null message becomes "Upload failed.".
                        errorMessage = "[E09] ${it.message ?: "Upload failed."}"
                    }
                }
            },
            onError = { message ->
                hasError = true
                errorMessage = message
            }
        )
    }

    // A permission counts as granted if the dialog result says true or if it is already held.
    // Denial shows E01, while a grant bumps retryTick so the effect below calls startRealFlow.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = requiredMeasurementPermissions().all { key ->
            result[key] == true || hasPermission(context, key)
        }
        if (!granted) {
            hasError = true
            errorMessage = "[E01] Bluetooth permission is required."
        } else {
            retryTick += 1
        }
    }

    // Request missing permissions, otherwise start the flow right away.
    fun requestPermissionsOrStart() {
        // If any single permission is missing, the whole list is requested again, not just the
        // missing ones.
        val lacks = requiredMeasurementPermissions().any { !hasPermission(context, it) }
        if (lacks) {
            permissionLauncher.launch(requiredMeasurementPermissions().toTypedArray())
        } else {
            startRealFlow()
        }
    }

    // Keyed on Unit, so this runs once when the screen first enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        requestPermissionsOrStart()
    }

    // The check on 0 keeps this effect from starting a second flow on first composition, since the
    // effect above already handles the first start.
    LaunchedEffect(retryTick) {
        if (retryTick > 0) {
            startRealFlow()
        }
    }

    // Stops the client when the screen leaves composition, for example on back navigation in the
    // middle of a measurement.
    DisposableEffect(Unit) {
        onDispose {
            bleClient.stop()
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        // One third of the available height, so 900dp gives 300dp; both the progress column and
        // the error panel use it as top padding.
        val iconTopInset = this.maxHeight / 3

        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Close"
            )
        }

        // The panel content is rebuilt from errorMessage on every composition, so assigning a new
        // message is enough to change the panel.
        if (hasError) {
            val errorContent = errorContentFor(errorMessage, isZh)
            // The lambda only resets state and re-checks permissions; its remember keys rebuild it
            // whenever the profile, device, client or callbacks change.
            val onRetry = remember(profile, activeDevice, bleClient, measurementViewModel, onCompleted, onClose) {
                {
                    hasError = false
                    runtimeStage = MeasurementRuntimeStage.WAITING_LINK
                    runtimeMessage = "Hold handles, stand barefoot"
                    // Missing permissions are requested again, as on the first start.
                    requestPermissionsOrStart()
                }
            }
            ErrorPanel(
                content = errorContent,
                topPadding = iconTopInset,
                onRetry = onRetry
            )
        } else {
            // Shown whenever hasError is false, and it changes only through runtimeStage and
            // runtimeMessage set by the client callbacks.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = iconTopInset),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // stageIcon maps each stage to its own drawable, so a stage change swaps the
                // picture.
                Image(
                    painter = painterResource(id = stageIcon(runtimeStage)),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(62.dp)
                        .clip(RoundedCornerShape(16.dp))
                )
                Spacer(modifier = Modifier.height(20.dp))
                Text(
                    text = runtimeMessage,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(20.dp))
                CircularProgressIndicator()
            }
        }
    }
}

/**
 * Lays out the title with its code, a grey intro, numbered solutions and a full-width Retry button
 * that calls the given lambda.
 */
@Composable
private fun ErrorPanel(
    content: MeasurementErrorContent,
    topPadding: Dp,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = topPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_measure_error),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(21.dp)
        )
        Spacer(modifier = Modifier.height(18.dp))
        Text(
            text = "${content.title} (${content.code})",
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = content.intro,
            color = Color(0xFF8E8E93),
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(12.dp))
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Numbering starts at 1 because index is zero-based.
            content.solutions.forEachIndexed { index, solution ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = "${index + 1}.",
                        color = Color(0xFF8E8E93)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = solution,
                        color = Color(0xFF8E8E93)
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
        Button(
            onClick = onRetry,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = CircleShape,
            colors = yoloPrimaryButtonColors()
        ) {
            Text(text = "Retry")
        }
    }
}

/**
 * The first "[Exx]" tag in the message wins. Without a tag, keywords are tried in order, so
 * "Connection lost during Impedance" gives E05, because Impedance is checked before Connection.
 */
private fun errorContentFor(message: String, isZh: Boolean): MeasurementErrorContent {
    val code = Regex("\\[(E\\d{2})]").find(message)?.groupValues?.get(1)
        ?: when {
            message.contains("profile", ignoreCase = true) || message.contains("birth date", ignoreCase = true) -> "E08"
            message.contains("upload", ignoreCase = true) || message.contains("function", ignoreCase = true) -> "E09"
            message.contains("Impedance", ignoreCase = true) -> "E05"
            message.contains("Heart rate", ignoreCase = true) -> "E06"
            message.contains("No D1", ignoreCase = true) -> "E04"
            message.contains("No D0 completion", ignoreCase = true) -> "E03"
            message.contains("No D0 status", ignoreCase = true) -> "E02"
            message.contains("Connection", ignoreCase = true) || message.contains("BLE", ignoreCase = true) -> "E01"
            message.contains("Service", ignoreCase = true) || message.contains("characteristics", ignoreCase = true) -> "E07"
            else -> "E10"
        }
    // Shared by every code that has no advice list of its own: E01 to E04, E07 and the unknown
    // case.
    val fallbackSolutions = listOf(
        "Make sure Bluetooth is enabled and keep close to the scale.",
        "Ensure enough battery and stand still on the device.",
        "Tap Retry to start measurement again."
    )
    // Any tag without its own branch, such as "[E11]", falls to the E10 unknown-error content.
    return when (code) {
        "E01" -> MeasurementErrorContent("E01", "Connection Failed", "A connection issue occurred. Try the steps below:", fallbackSolutions, false)
        "E02" -> MeasurementErrorContent("E02", "No Device Data", "No valid device data was received. Try:", fallbackSolutions, false)
        "E03" -> MeasurementErrorContent("E03", "Weight Timeout", "Weight stage timed out. Try:", fallbackSolutions, false)
        "E04" -> MeasurementErrorContent("E04", "Impedance Timeout", "Impedance stage timed out. Try:", fallbackSolutions, false)
        "E05" -> MeasurementErrorContent("E05", "Impedance Abnormal", "Impedance measurement failed. Try:", listOf(
            "Keep both hands and feet in full contact.",
            "Stay stable during measurement.",
            "Tap Retry to start again."
        ), false)
        "E06" -> MeasurementErrorContent("E06", "Heart Rate Abnormal", "Heart-rate measurement failed. Try:", listOf(
            "Keep steady and maintain good contact.",
            "Avoid moving during heart-rate stage.",
            "Tap Retry to start again."
        ), false)
        "E07" -> MeasurementErrorContent("E07", "Bluetooth Service Error", "Bluetooth service initialization failed. Try:", fallbackSolutions, false)
        "E08" -> MeasurementErrorContent("E08", "Profile Incomplete", "Profile is incomplete. Please:", listOf(
            "Complete gender, height, and birth date.",
            "Save profile and reopen Measure.",
            "Tap Retry to start again."
        ), false)
        "E09" -> MeasurementErrorContent("E09", "Upload Failed", "Data upload failed. Try:", listOf(
            "Check network connectivity.",
            "Wait a moment and retry.",
            "Tap Retry to restart measurement."
        ), false)
        else -> MeasurementErrorContent("E10", "Unknown Error", "An unknown error occurred. Try:", fallbackSolutions, false)
    }
}

/**
 * The when is exhaustive over the enum, so adding a stage will not compile until it gets an icon
 * here.
 */
private fun stageIcon(stage: MeasurementRuntimeStage): Int {
    return when (stage) {
        MeasurementRuntimeStage.WAITING_LINK -> R.drawable.ic_measure_waiting_link
        MeasurementRuntimeStage.SYNCING_USER -> R.drawable.ic_measure_sync_user
        MeasurementRuntimeStage.MEASURING_WEIGHT -> R.drawable.ic_measure_weight
        MeasurementRuntimeStage.MEASURING_IMPEDANCE -> R.drawable.ic_measure_impedance
        MeasurementRuntimeStage.MEASURING_HEART_RATE -> R.drawable.ic_measure_heart_rate
        MeasurementRuntimeStage.UPLOADING -> R.drawable.ic_measure_upload
    }
}

/**
 * On API 31 and above, scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; below
 * that, fine location is requested instead.
 */
private fun requiredMeasurementPermissions(): List<String> {
    val list = mutableListOf<String>()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        list += Manifest.permission.BLUETOOTH_SCAN
        list += Manifest.permission.BLUETOOTH_CONNECT
    } else {
        list += Manifest.permission.ACCESS_FINE_LOCATION
    }
    return list
}

/**
 * Checks whether the permission is already granted, with no dialog; both the pre-launch check and
 * the result check use it.
 */
private fun hasPermission(context: Context, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(context, permission) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
}

/**
 * Expects exactly three dash-separated numeric parts in year, month, day order. A non-numeric part
 * throws and the catch returns null, and so does any other split count.
 */
private fun computeAge(birthDate: String?): Int? {
    if (birthDate.isNullOrBlank()) return null
    return try {
        val parts = birthDate.split("-")
        if (parts.size != 3) return null
        val year = parts[0].toInt()
        val month = parts[1].toInt()
        val day = parts[2].toInt()
        val now = Calendar.getInstance()
        var age = now.get(Calendar.YEAR) - year
        // Calendar months are zero-based, so one is added to compare with the one-based month
        // parsed from the string.
        val currentMonth = now.get(Calendar.MONTH) + 1
        val currentDay = now.get(Calendar.DAY_OF_MONTH)
        // Subtracts a year if the birthday has not come yet this year; for example, 30 years back
        // with month 6 day 15 while today is month 6 day 10 gives 29.
        if (currentMonth < month || (currentMonth == month && currentDay < day)) {
            age -= 1
        }
        // A birth date this year or in the future yields zero or less, which becomes null here.
        age.takeIf { it > 0 }
    } catch (_: Exception) {
        null
    }
}
