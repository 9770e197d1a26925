/*
 * Renders a multi-step device-binding flow by collecting the view model's uiState and drawing the
 * step it names, with a progress overlay while loading. User actions go straight back to view
 * model methods, and the next state emission picks the step to show. The QR step embeds a zxing
 * CompoundBarcodeView and pauses decoding after each code until the view model reports an error.
 * The type-1 step asks for Bluetooth and location permissions, then runs a BleIvcScanner with a 30
 * second timeout. It starts the scan again whenever type1ScanTicket changes and stops the scanner
 * when the step leaves composition.
 */
package com.zenritor.yolofit.ui.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.BluetoothSearching
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.zenritor.yolofit.ui.common.YoloCachedNetworkImage
import com.zenritor.yolofit.ui.common.YoloScreenScaffold

/**
 * 30000 ms is 30 seconds. Both scanner.start call sites pass it: the permission-result callback
 * and requestPermissionAndStartScan.
 */
private const val TYPE1_SCAN_TIMEOUT_MS = 30000L

@Composable
fun AddDeviceFlowScreen(
    viewModel: AddDeviceFlowViewModel,
    onClose: () -> Unit,
    onBound: () -> Unit
) {
    // collectAsState recomposes the screen on each emission, so the title, the step body and the
    // overlay all read the same snapshot of the state.
    val state by viewModel.uiState.collectAsState()

    YoloScreenScaffold(
        title = when (state.step) {
            AddDeviceStep.SCAN_QR -> "Scan QR Code"
            AddDeviceStep.DEVICE_TYPE1 -> "Device Setup"
            AddDeviceStep.BLUETOOTH_SCAN -> "Bluetooth Scan"
            AddDeviceStep.RESULT -> "Bind Result"
        },
        navigationIcon = {
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = null) }
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {
            // Only one step composable is in composition at a time. Leaving DEVICE_TYPE1 therefore
            // disposes DeviceType1Step and runs its onDispose, which stops the scanner.
            when (state.step) {
                AddDeviceStep.SCAN_QR -> {
                    ScanQrStep(
                        statusText = state.statusText,
                        errorMessage = state.errorMessage,
                        onCode = viewModel::onScannedQr
                    )
                }

                AddDeviceStep.DEVICE_TYPE1 -> {
                    // The Back button in the manual-entry form calls retryType1Scan, not onClose.
                    // Only the close icon in the top bar calls onClose.
                    DeviceType1Step(
                        state = state,
                        onBack = viewModel::retryType1Scan,
                        onPermissionDenied = viewModel::onType1PermissionDenied,
                        onDeviceFound = viewModel::onType1DeviceFound,
                        onScanTimeout = viewModel::onType1ScanTimeout,
                        onScanError = viewModel::onType1ScanError,
                        onMacChanged = viewModel::onMacChanged,
                        onAliasChanged = viewModel::onAliasChanged,
                        onConfirm = viewModel::bindDevice
                    )
                }

                AddDeviceStep.BLUETOOTH_SCAN -> {
                    // Tapping a found-device row passes that row's string to chooseMockDevice.
                    BluetoothScanStep(
                        state = state,
                        onDeviceClick = viewModel::chooseMockDevice,
                        onMacChanged = viewModel::onMacChanged,
                        onAliasChanged = viewModel::onAliasChanged,
                        onConfirm = viewModel::bindDevice
                    )
                }

                AddDeviceStep.RESULT -> {
                    // resultSuccess is nullable, so the == true checks treat null the same as
                    // false: the failure icon shows and Done calls retryFromResult instead of
                    // onBound.
                    ResultStep(
                        success = state.resultSuccess == true,
                        message = state.resultMessage.ifBlank {
                            // This fallback is used only when resultMessage is blank. For example,
                            // with resultSuccess null, resultMessage "" and errorMessage null, the
                            // text becomes "Please try again."
                            if (state.resultSuccess == true) "Device is now linked to your account." else (state.errorMessage ?: "Please try again.")
                        },
                        onDone = {
                            if (state.resultSuccess == true) onBound() else viewModel.retryFromResult()
                        }
                    )
                }
            }

            // The overlay is declared after the step content in the same Box, so it is drawn over
            // the whole step while isLoading is true.
            if (state.isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

@Composable
private fun ScanQrStep(
    statusText: String,
    errorMessage: String?,
    onCode: (String) -> Unit
) {
    val context = LocalContext.current
    // remember reads the permission only on first composition. After that, only the launcher
    // callback below changes the value, and that recomposes into the scanner branch.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasCameraPermission = granted
    }

    // The Unit key makes this run once, when the step enters composition. It prompts only if the
    // camera is not already granted. If the user refuses, the button below is the way to ask
    // again.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) launcher.launch(Manifest.permission.CAMERA)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .background(Color.Black, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The camera view is composed only after the grant, so CompoundBarcodeView is never
            // created without camera permission.
            if (hasCameraPermission) {
                InlineQrScanner(
                    modifier = Modifier.fillMaxSize(),
                    errorMessage = errorMessage,
                    onCode = onCode
                )
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.CameraAlt,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = Color.White.copy(alpha = 0.9f)
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("Camera permission required", color = Color.White.copy(alpha = 0.9f))
                    Spacer(Modifier.height(10.dp))
                    // Each tap launches the system request again. Its result goes to the same
                    // callback as the automatic request.
                    Button(onClick = { launcher.launch(Manifest.permission.CAMERA) }, shape = RoundedCornerShape(10.dp)) {
                        Text("Grant Camera Permission")
                    }
                }
            }

            // Scan frame drawn over the camera area
            Box(
                modifier = Modifier
                    .padding(horizontal = 50.dp)
                    .fillMaxWidth()
                    .height(200.dp)
                    .border(width = 2.dp, color = Color.White, shape = RoundedCornerShape(12.dp))
            )
        }

        // The frame drawn above is a fixed 200dp white border. It does not limit where decoding
        // happens; it only guides the user.
        Text("Scan the QR code on your device", fontWeight = FontWeight.SemiBold)
        Text("Align the QR code within the frame", color = Color(0xFF8E8E93))

        // statusText and errorMessage come from the view model. A non-blank errorMessage also
        // un-pauses the scanner through InlineQrScanner.
        if (statusText.isNotBlank()) Text(statusText, color = Color(0xFF8E8E93))
        if (!errorMessage.isNullOrBlank()) Text(errorMessage, color = Color.Red)
    }
}

@Composable
private fun InlineQrScanner(
    modifier: Modifier = Modifier,
    errorMessage: String?,
    onCode: (String) -> Unit
) {
    // This Compose state is shared between the decoder callback, which sets it, and the update
    // block, which reads it. It is what stops one code from being delivered many times.
    var paused by remember { mutableStateOf(false) }
    // A rejected code shows an error and resumes scanning, so another code can be read.
    LaunchedEffect(errorMessage) {
        if (!errorMessage.isNullOrBlank()) paused = false
    }
    // The lifecycle is collected as state, so moving between paused and resumed recomposes and
    // re-runs the update block below.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // factory builds the view once. update runs after that and again whenever paused or
    // lifecycleState changes. onRelease pauses the camera when the view leaves composition.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            CompoundBarcodeView(ctx).apply {
                // Limiting the decoder to QR_CODE means other barcode formats never reach the
                // callback.
                barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
                // This clears the library's default status text, so only the Compose texts under
                // the box describe what to do.
                setStatusText("")
                // decodeContinuous keeps delivering results while the camera runs, so the callback
                // must ignore everything after the first accepted code.
                decodeContinuous(object : BarcodeCallback {
                    override fun barcodeResult(result: BarcodeResult?) {
                        // The check is needed because results can keep arriving between setting
                        // paused and the recomposition that actually pauses the view.
                        if (paused) return
                        // A null result, or text that is only whitespace, becomes blank and is
                        // dropped without pausing. For example, "  ABC  " is passed on as "ABC".
                        val text = result?.text?.trim().orEmpty()
                        if (text.isBlank()) return
                        // Setting this Compose state triggers recomposition, and the update block
                        // then pauses the camera until the code is rejected.
                        paused = true
                        // onCode is viewModel.onScannedQr. From here on, the view model decides
                        // whether to move to another step or to set errorMessage.
                        onCode(text)
                    }

                    // Candidate result points are ignored, so nothing is drawn while a code is
                    // being tracked.
                    override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) = Unit
                })
                // This starts the camera as soon as the view is built. The first update pass
                // pauses it again if the screen is not yet resumed.
                resume()
            }
        },
        onRelease = { view -> view.pause() },
        // The camera runs only while the screen is resumed and no code is being handled.
        update = { view ->
            if (paused || !lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) view.pause() else view.resume()
        }
    )
}

@Composable
private fun DeviceType1Step(
    state: AddDeviceFlowState,
    onBack: () -> Unit,
    onPermissionDenied: () -> Unit,
    onDeviceFound: (String, String) -> Unit,
    onScanTimeout: () -> Unit,
    onScanError: (String) -> Unit,
    onMacChanged: (String) -> Unit,
    onAliasChanged: (String) -> Unit,
    onConfirm: () -> Unit
) {
    val context = LocalContext.current
    // The scanner is keyed on context, so a new context makes a new scanner. The DisposableEffect
    // below stops whichever scanner is current when the step leaves.
    val scanner = remember(context) { BleIvcScanner(context) }

    // A permission counts as denied only if the result map did not grant it and it is not already
    // held. This also covers permissions missing from the map. For example, refusing
    // BLUETOOTH_SCAN calls onPermissionDenied, and no scan starts.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val denied = requiredBlePermissions().any { perm ->
            result[perm] != true && !hasBlePermission(context, perm)
        }
        if (denied) {
            onPermissionDenied()
        } else {
            scanner.start(
                timeoutMs = TYPE1_SCAN_TIMEOUT_MS,
                onDeviceFound = onDeviceFound,
                onTimeout = onScanTimeout,
                onError = onScanError
            )
        }
    }

    // Keying on type1ScanTicket lets the view model restart the scan by changing the ticket. Each
    // change re-runs the permission check and calls scanner.start again.
    LaunchedEffect(state.step, state.type1ScanTicket) {
        if (state.step != AddDeviceStep.DEVICE_TYPE1) return@LaunchedEffect
        // This either starts the scan at once or launches the permission request. In the second
        // case, the launcher callback above starts the scan if everything was granted.
        requestPermissionAndStartScan(
            scanner = scanner,
            launcher = permissionLauncher,
            context = context,
            onDeviceFound = onDeviceFound,
            onScanTimeout = onScanTimeout,
            onScanError = onScanError
        )
    }

    // The Unit key means the scanner is stopped only on disposal, not when the ticket changes.
    DisposableEffect(Unit) {
        onDispose { scanner.stop() }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // model is nullable. A null model or a blank setupViewUrl shows the "Setup image"
        // placeholder instead of loading an image.
        if (!state.model?.setupViewUrl.isNullOrBlank()) {
            YoloCachedNetworkImage(
                url = state.model?.setupViewUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp),
                contentScale = ContentScale.Fit,
                fallback = { Icon(Icons.Default.Scale, contentDescription = null) }
            )
        } else {
            Box(modifier = Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) {
                Text("Setup image", color = Color(0xFF8E8E93))
            }
        }

        Text("Stand on the scale and stay on this screen.", modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        // The small spinner appears only while statusText is non-blank, so the view model controls
        // when progress is shown.
        if (state.statusText.isNotBlank()) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(state.statusText, color = Color(0xFF8E8E93))
            }
        }

        // The MAC and alias fields, Back and Confirm appear only when showManualEntryForType1 is
        // set. Otherwise the step only waits for the scanner callbacks.
        if (state.showManualEntryForType1) {
            OutlinedTextField(
                value = state.macAddress,
                onValueChange = onMacChanged,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("MAC Address") }
            )
            OutlinedTextField(
                value = state.alias,
                onValueChange = onAliasChanged,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Alias (optional)") }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = onBack, modifier = Modifier.weight(1f)) {
                    Text("Back")
                }
                // Confirm stays disabled until a MAC is entered. The alias may be left empty.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    enabled = state.macAddress.isNotBlank()
                ) {
                    Text("Confirm")
                }
            }
        }

        // errorMessage is drawn whenever it is non-null, even if it is empty. This differs from
        // the QR step, which skips blank messages.
        state.errorMessage?.let { Text(it, color = Color.Red) }
    }
}

@Composable
private fun BluetoothScanStep(
    state: AddDeviceFlowState,
    onDeviceClick: (String) -> Unit,
    onMacChanged: (String) -> Unit,
    onAliasChanged: (String) -> Unit,
    onConfirm: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(Icons.AutoMirrored.Filled.BluetoothSearching, contentDescription = null, tint = Color(0xFF7B2CEB))
            Spacer(Modifier.width(8.dp))
            Text("Scanning for devices...", fontWeight = FontWeight.SemiBold)
        }
        Text("Make sure your scale is powered on.", color = Color(0xFF8E8E93))

        // foundDevices is a list of strings. Each string is used as the row label and is also the
        // value passed to onDeviceClick.
        if (state.foundDevices.isNotEmpty()) {
            Text("Found Devices", fontWeight = FontWeight.SemiBold)
            state.foundDevices.forEach { device ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFF5F5F8))
                        .clickable { onDeviceClick(device) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(Icons.AutoMirrored.Filled.BluetoothSearching, contentDescription = null, tint = Color(0xFF7B2CEB))
                    Spacer(Modifier.width(10.dp))
                    Text(device)
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color(0xFF8E8E93))
                }
            }
        }

        // The text fields are plain controlled inputs: each keystroke goes to the view model, and
        // the field shows whatever macAddress or alias the state returns.
        OutlinedTextField(
            value = state.macAddress,
            onValueChange = onMacChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("MAC Address") }
        )
        OutlinedTextField(
            value = state.alias,
            onValueChange = onAliasChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Alias (optional)") }
        )

        // Unlike the type-1 Confirm button, Bind Device is always enabled. bindDevice has to
        // handle an empty MAC itself.
        Button(onClick = onConfirm, modifier = Modifier.fillMaxWidth()) {
            Text("Bind Device")
        }

        if (state.statusText.isNotBlank()) Text(state.statusText, color = Color(0xFF8E8E93))
        state.errorMessage?.let { Text(it, color = Color.Red) }
    }
}

@Composable
private fun ResultStep(success: Boolean, message: String, onDone: () -> Unit) {
    // success switches four things together: the icon, its color, the heading and the button
    // label.
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            if (success) Icons.Default.CheckCircle else Icons.Default.Error,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            tint = if (success) Color(0xFF34C759) else Color(0xFFFF3B30)
        )
        Spacer(Modifier.height(14.dp))
        Text(if (success) "Binding Success" else "Binding Failed", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(
            text = message,
            color = Color(0xFF8E8E93),
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(16.dp))
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            Text(if (success) "Done" else "Retry")
        }
    }
}

/**
 * On API 31 (S) and above, the list has three entries: BLUETOOTH_SCAN, BLUETOOTH_CONNECT and
 * ACCESS_FINE_LOCATION. Below that, it holds only ACCESS_FINE_LOCATION. The order does not matter
 * to the callers.
 */
private fun requiredBlePermissions(): List<String> {
    val result = mutableListOf<String>()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        result += Manifest.permission.BLUETOOTH_SCAN
        result += Manifest.permission.BLUETOOTH_CONNECT
    }
    result += Manifest.permission.ACCESS_FINE_LOCATION
    return result
}

/**
 * This wraps ContextCompat.checkSelfPermission, which reads the current grant state, so it
 * reflects permissions granted outside this screen too.
 */
private fun hasBlePermission(context: Context, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * If any required permission is missing, the whole list is requested again, not just the missing
 * ones, and the function returns without scanning. The launcher callback then starts the scan with
 * the same timeout and callbacks as the direct start below.
 */
private fun requestPermissionAndStartScan(
    scanner: BleIvcScanner,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    onDeviceFound: (String, String) -> Unit,
    onScanTimeout: () -> Unit,
    onScanError: (String) -> Unit
) {
    val required = requiredBlePermissions()
    val allGranted = required.all { hasBlePermission(context, it) }
    if (!allGranted) {
        launcher.launch(required.toTypedArray())
        return
    }
    scanner.start(
        timeoutMs = TYPE1_SCAN_TIMEOUT_MS,
        onDeviceFound = onDeviceFound,
        onTimeout = onScanTimeout,
        onError = onScanError
    )
}
