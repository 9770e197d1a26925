/*
 * Shows the user's devices from a DeviceViewModel and switches in place to a detail view when one
 * is tapped, with an add-device overlay and an error dialog on top. The list, loading and error
 * state come from the view model's uiState, while the chosen device, the open add sheet and the
 * detail view's edit and confirm flags are local Compose state. The detail view finds the chosen
 * device again in the latest list by macAddress, so alias edits and refreshes made through the
 * view model show up there. Device loading starts once on entry, and the add flow is reset each
 * time its sheet opens. From the detail view the user can rename a device, copy its MAC address to
 * the clipboard, or unbind it after confirming.
 */
package com.zenritor.yolofit.ui.device

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenritor.yolofit.data.model.DeviceModel
import com.zenritor.yolofit.ui.common.YoloCachedNetworkImage
import com.zenritor.yolofit.ui.common.YoloScreenScaffold

/**
 * Top-level device screen, which shows either the device list or one device's detail view,
 * depending on the local selection.
 */
@Composable
fun DeviceManagementScreen(
    viewModel: DeviceViewModel,
    addDeviceFlowViewModel: AddDeviceFlowViewModel,
    onBack: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    var showAddSheet by remember { mutableStateOf(false) }
    var selectedDevice by remember { mutableStateOf<DeviceModel?>(null) }
    // The selection is only a stored snapshot, so the current copy is looked up in the latest list
    // by macAddress. For example, if alias "A" was selected and updateAlias later puts alias "B"
    // into uiState, the detail view shows "B". If the device has left the list (for example after
    // unbinding), the stored snapshot is shown until onBack clears the selection.
    val detailDevice = selectedDevice?.let { selected ->
        uiState.devices.firstOrNull { it.macAddress == selected.macAddress } ?: selected
    }

    // Keyed on Unit, so bootstrapDevices runs once per entry into composition. Both effects sit
    // above the early return below, so they stay in composition while the detail view is shown.
    LaunchedEffect(Unit) {
        viewModel.bootstrapDevices()
    }
    // Runs on every change of showAddSheet but resets only on true, so each opening of the add
    // flow starts from a fresh state.
    LaunchedEffect(showAddSheet) {
        if (showAddSheet) {
            addDeviceFlowViewModel.resetFlow()
        }
    }

    // Returning here skips everything below. While a device is open, neither the list, the add
    // sheet nor the error dialog is composed, so an error set during detail actions appears only
    // after the user goes back.
    if (detailDevice != null) {
        DeviceDetailScreen(detailDevice, viewModel) { selectedDevice = null }
        return
    }

    YoloScreenScaffold(
        title = "Devices",
        onBack = onBack,
        actions = {
            IconButton(onClick = { showAddSheet = true }) { Icon(Icons.Default.Add, contentDescription = "Add") }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(Color(0xFFF2F2F7))) {
            // The empty state depends on the view model's isEmpty flag, not on checking the device
            // list here.
            if (uiState.isEmpty) {
                EmptyDeviceState { showAddSheet = true }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Rows are keyed by macAddress, so a row keeps its identity when the list is
                    // reordered or refreshed. LazyColumn needs unique keys, so two devices sharing
                    // a MAC address would fail here.
                    items(uiState.devices, key = { it.macAddress }) { device ->
                        DeviceRow(device) { selectedDevice = device }
                    }
                }
            }
            // The overlay is drawn after the list or empty state inside the same Box, so it sits
            // on top of them while loading.
            if (uiState.isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = Color.White)
                }
            }
        }
    }

    // After a successful bind, the sheet closes first, then the list is refreshed with force =
    // false.
    if (showAddSheet) {
        AddDeviceFlowScreen(
            viewModel = addDeviceFlowViewModel,
            onClose = { showAddSheet = false },
            onBound = {
                showAddSheet = false
                viewModel.fetchDevices(force = false)
            },
        )
    }

    // The dialog stays while errorMessage is non-null. Both outside dismissal and OK call
    // clearError, so whatever clearError does to errorMessage decides when the dialog goes away.
    uiState.errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::clearError,
            confirmButton = {
                TextButton(
                    onClick = viewModel::clearError,
                ) { Text("OK") }
            },
            title = { Text("Error") },
            text = { Text(message) },
        )
    }
}

/**
 * Placeholder shown when there are no devices; its button opens the same add sheet as the toolbar
 * + action.
 */
@Composable
private fun EmptyDeviceState(onAdd: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Default.Devices,
            contentDescription = null,
            modifier = Modifier.size(84.dp),
            tint = Color.Gray,
        )
        Spacer(Modifier.height(16.dp))
        Text(text = "No devices yet", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Tap + to add your smart scale.",
            color = Color(0xFF8E8E93),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))
        Button(onClick = onAdd) { Text("Add first device") }
    }
}

/**
 * One tappable card per device. Clip comes before background so the white fill gets rounded
 * corners. Clickable comes before padding, so the padded area is tappable too. The weighted spacer
 * pushes the chevron to the trailing edge.
 */
@Composable
private fun DeviceRow(model: DeviceModel, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 106.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DeviceThumbnail(model)
        Spacer(Modifier.size(16.dp))
        Column(modifier = Modifier) {
            Text(text = model.displayName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(
                text = model.modelText,
                color = Color(0xFF8E8E93),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.weight(1f))
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color(0xFF8E8E93))
    }
}

/**
 * Picks the front-view image and uses the setup view only when the front view is null. A blank but
 * non-null front view wins the elvis, then fails the blank check. For example, imageFrontView = ""
 * with a valid imageSetupView still shows the 56 dp icon.
 */
@Composable
private fun DeviceThumbnail(model: DeviceModel) {
    val imageUrl = model.imageFrontView ?: model.imageSetupView
    if (!imageUrl.isNullOrBlank()) {
        // A network image that shows the device icon as its fallback, inside a 64 dp rounded tile.
        YoloCachedNetworkImage(
            url = imageUrl,
            contentDescription = model.displayName,
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFF2F2F7)),
            fallback = {
                Icon(
                    imageVector = Icons.Default.Devices,
                    contentDescription = null,
                    tint = Color(0xFF7B2CEB),
                )
            },
        )
    } else {
        Icon(
            imageVector = Icons.Default.Devices,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = Color(0xFF7B2CEB),
        )
    }
}

/**
 * Detail view for one device. It shows its image, name, model and MAC address, lets the user edit
 * the alias, and unbinds after confirmation. onBack returns the caller to the list.
 */
@Composable
private fun DeviceDetailScreen(
    model: DeviceModel,
    viewModel: DeviceViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The draft alias and edit mode are keyed on macAddress, so opening another device resets
    // them. They are not keyed on deviceAlias, so a refreshed alias does not overwrite a draft
    // already remembered for the same device.
    var alias by remember(model.macAddress) { mutableStateOf(model.deviceAlias.orEmpty()) }
    var editingAlias by remember(model.macAddress) { mutableStateOf(false) }
    // Not keyed, because the confirm dialog belongs to this composable instance rather than to a
    // particular device.
    var showUnbindConfirm by remember { mutableStateOf(false) }

    YoloScreenScaffold(
        title = "Device Details",
        onBack = onBack,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color(0xFFF2F2F7))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            DeviceDetailImageSection(model = model)

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White)
                    .shadow(8.dp, RoundedCornerShape(18.dp), clip = false, ambientColor = Color.Black.copy(alpha = 0.06f), spotColor = Color.Black.copy(alpha = 0.06f)),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 62.dp)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Device Name", fontWeight = FontWeight.Medium)
                    Spacer(Modifier.weight(1f))
                    // In edit mode the draft is shown in a text field taking up to 55% of the row
                    // width; otherwise the model's displayName is shown.
                    if (editingAlias) {
                        OutlinedTextField(
                            value = alias,
                            onValueChange = { alias = it },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth(0.55f)
                                .heightIn(min = 40.dp),
                        )
                    } else {
                        Text(
                            text = model.displayName,
                            color = Color(0xFF1A1A1A),
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    Spacer(Modifier.size(8.dp))
                    // The check comes before the toggle. The first tap only enters edit mode, and
                    // the second saves the draft and leaves it. The draft is sent as typed, so an
                    // empty field is passed to updateAlias as an empty string.
                    IconButton(
                        onClick = {
                            if (editingAlias) {
                                viewModel.updateAlias(model.macAddress, alias)
                            }
                            editingAlias = !editingAlias
                        },
                    ) {
                        // The icon and description follow the current mode: a check to save while
                        // editing, a pencil otherwise.
                        Icon(
                            imageVector = if (editingAlias) Icons.Default.CheckCircle else Icons.Default.Edit,
                            contentDescription = if (editingAlias) "Save alias" else "Edit alias",
                            tint = Color(0xFF7B2CEB),
                        )
                    }
                }
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    thickness = 0.8.dp,
                    color = Color(0xFFEDEDF2),
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 62.dp)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Device Model", fontWeight = FontWeight.Medium)
                    Spacer(Modifier.weight(1f))
                    Text(model.modelText, color = Color(0xFF1A1A1A))
                }
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    thickness = 0.8.dp,
                    color = Color(0xFFEDEDF2),
                )
                // Tapping anywhere on the MAC row copies the address. Clickable comes before
                // padding, so the padded area counts too.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 62.dp)
                        .clickable {
                            copyTextToClipboard(context, "MAC Address", model.macAddress)
                            // The toast is shown even when copyTextToClipboard returned early
                            // without a clipboard service.
                            Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show()
                        }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The MAC is set in a monospace font so its characters line up for reading.
                    Text("macAddress", fontWeight = FontWeight.Medium)
                    Spacer(Modifier.weight(1f))
                    Text(
                        model.macAddress,
                        color = Color(0xFF1A1A1A),
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }

            // Opens the confirm dialog; nothing is unbound until the dialog's Unbind button is
            // pressed.
            Button(
                onClick = { showUnbindConfirm = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF3B30),
                    contentColor = Color.White,
                ),
            ) { Text("Remove Device") }
        }
    }

    // Unbind first hides the dialog, then starts unbindDevice with onBack as the completion
    // callback. The return to the list is therefore left to the view model invoking it, which
    // clears the parent's selection.
    if (showUnbindConfirm) {
        AlertDialog(
            onDismissRequest = { showUnbindConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        showUnbindConfirm = false
                        viewModel.unbindDevice(model.macAddress) { onBack() }
                    },
                ) { Text("Unbind") }
            },
            dismissButton = {
                TextButton(onClick = { showUnbindConfirm = false }) { Text("Cancel") }
            },
            title = { Text("Remove Device") },
            text = { Text("Are you sure you want to remove this device? This cannot be undone.") },
        )
    }
}

/**
 * Puts the value on the system clipboard as plain text under the given label. It returns silently
 * if the system service is missing or not a ClipboardManager.
 */
private fun copyTextToClipboard(context: Context, label: String, value: String) {
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clipboardManager.setPrimaryClip(ClipData.newPlainText(label, value))
}

/**
 * Large detail image using the same front-then-setup URL choice and blank check as
 * DeviceThumbnail. It is 150 dp with Fit scaling, so the whole picture stays visible; the 84 dp
 * icon is used when there is no URL.
 */
@Composable
private fun DeviceDetailImageSection(model: DeviceModel) {
    val imageUrl = model.imageFrontView ?: model.imageSetupView
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (!imageUrl.isNullOrBlank()) {
            YoloCachedNetworkImage(
                url = imageUrl,
                contentDescription = model.displayName,
                modifier = Modifier.size(150.dp),
                contentScale = ContentScale.Fit,
                fallback = {
                    Icon(
                        imageVector = Icons.Default.Devices,
                        contentDescription = null,
                        tint = Color(0xFF7B2CEB),
                    )
                },
            )
        } else {
            Icon(
                imageVector = Icons.Default.Devices,
                contentDescription = null,
                modifier = Modifier.size(84.dp),
                tint = Color(0xFF7B2CEB),
            )
        }
    }
}

/**
 * Renders a single row of a lazy list from a shared device list and writes the tapped device into
 * the given selection state.
 */
internal class DeviceListItem(
    private val items: List<DeviceModel>,
    private val selectedDevice: MutableState<DeviceModel?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must be within items, or the lookup throws.
        val item = items[index]

        // Keyed on the item, so the same action object is reused across recompositions until the
        // item at this index changes. It is passed to DeviceRow as its click handler.
        val onClick = remember(item) {
            SelectDeviceAction(item, selectedDevice)
        }

        DeviceRow(
            model = item,
            onClick = onClick
        )
    }
}
