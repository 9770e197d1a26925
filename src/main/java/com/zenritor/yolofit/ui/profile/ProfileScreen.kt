package com.zenritor.yolofit.ui.profile

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenritor.yolofit.data.model.UserProfile
import kotlinx.coroutines.delay
import java.io.ByteArrayOutputStream

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    profile: UserProfile?,
    isEditMode: Boolean,
    avatarUrl: String?,
    onSave: (displayName: String, heightCm: String, gender: Int, birthDate: String, onResult: (Boolean) -> Unit) -> Unit,
    onUploadAvatar: (imageBytes: ByteArray, callback: (Result<String>) -> Unit) -> Unit,
    autoSaveOnChange: Boolean,
    onClose: () -> Unit,
    paddingValues: PaddingValues,
) {
    val context = LocalContext.current
    // Each field is keyed on the matching profile value, so a reloaded profile replaces any local
    // edit to that field.
    val displayName = remember(profile?.displayName) { mutableStateOf(profile?.displayName.orEmpty()) }
    // A missing height shows as 170 so the height picker and canSave start from a valid number.
    val heightCm = remember(profile?.heightCm) { mutableStateOf((profile?.heightCm ?: 170).toString()) }
    // A missing gender falls back to 1, which the gender sheet lists as "Female".
    val gender = remember(profile?.gender) { mutableStateOf(profile?.gender ?: 1) }
    // Null and blank birth dates both fall back to "2000-01-01", so the date picker always gets a
    // parseable start date.
    val birthDate = remember(profile?.birthDate) { mutableStateOf(profile?.birthDate?.ifBlank { null } ?: "2000-01-01") }
    val isSaving = remember { mutableStateOf(false) }
    val showPhotoOptions = remember { mutableStateOf(false) }
    val pendingAvatarUri = remember { mutableStateOf<Uri?>(null) }
    val selectedAvatar = remember { mutableStateOf<Bitmap?>(null) }
    val showAvatarCropper = remember { mutableStateOf(false) }
    val didInitAutoSave = remember { mutableStateOf(false) }
    val lastAutoSavedKey = remember { mutableStateOf("") }

    val showGenderSheet = remember { mutableStateOf(false) }
    val showHeightSheet = remember { mutableStateOf(false) }
    val showBirthDatePicker = remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // ImageDecoder exists only from API 28; older devices use the deprecated MediaStore
            // call.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri))
            } else {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            }
            selectedAvatar.value = bitmap.asImageBitmap().asAndroidBitmap()
            showAvatarCropper.value = true
        } catch (e: Exception) {
            // Any decode failure shows the exception message, or a generic text if it has none,
            // and the cropper stays closed.
            Toast.makeText(context, e.message ?: "Failed to load image", Toast.LENGTH_LONG).show()
        }
    }

    // These are the same checks the auto-save effect repeats; the primary button stays disabled
    // until they pass.
    val canSave = displayName.value.isNotBlank() &&
        heightCm.value.toIntOrNull() != null &&
        gender.value >= 0 &&
        birthDate.value.isNotBlank()

    val bottomSystemPadding = WindowInsets.navigationBars.asPaddingValues()
    val autoSaveSnapshotKey =
        "${displayName.value.trim()}|${heightCm.value}|${gender.value}|${birthDate.value}"

    // Initialize auto-save baseline once per screen entry.
    LaunchedEffect(autoSaveOnChange) {
        // Auto-save is armed only after this effect runs, and the debounced effect below restarts
        // when this flag changes.
        didInitAutoSave.value = autoSaveOnChange
        if (autoSaveOnChange) {
            // Recording the initial values as already saved keeps the first debounced pass from
            // saving an untouched form.
            lastAutoSavedKey.value = autoSaveSnapshotKey
        }
    }

    // Debounced auto-save.
    LaunchedEffect(
        displayName.value,
        heightCm.value,
        gender.value,
        birthDate.value,
        autoSaveOnChange,
        didInitAutoSave.value
    ) {
        // On first composition didInitAutoSave is still false, so nothing is saved before the
        // baseline exists.
        if (!autoSaveOnChange || !didInitAutoSave.value) return@LaunchedEffect
        val canSaveNow = displayName.value.isNotBlank() &&
            heightCm.value.toIntOrNull() != null &&
            gender.value >= 0 &&
            birthDate.value.isNotBlank()
        if (!canSaveNow) return@LaunchedEffect
        // Any edit to a keyed value cancels this coroutine, so only a value left alone for 650 ms
        // gets saved.
        delay(650L)
        // The key is built again after the delay and trims the name, so adding only trailing
        // spaces never triggers a save.
        val key = "${displayName.value.trim()}|${heightCm.value}|${gender.value}|${birthDate.value}"
        if (key == lastAutoSavedKey.value) return@LaunchedEffect
        // The key is stored before the result arrives, so a failed save is not retried until a
        // value changes.
        lastAutoSavedKey.value = key

        onSave(
            displayName.value.trim(),
            heightCm.value,
            gender.value,
            birthDate.value,
        ) { success ->
            Toast.makeText(context, if (success) "Saved" else "Save failed", Toast.LENGTH_SHORT).show()
        }
    }

    Scaffold(
        containerColor = Color(0xFFF2F2F7),
        topBar = { ProfileTopBar(if (autoSaveOnChange) "Edit profile" else "Close", onClose) },
        bottomBar = {
            val barContext = LocalContext.current
            ProfileBottomBar(
                nextLabel = if (autoSaveOnChange) "Done" else "Next",
                enabled = canSave,
                bottomInset = bottomSystemPadding,
                onClickSecondary = onClose,
                onClickPrimary = {
                    if (autoSaveOnChange) {
                        // "Done" saves again even if auto-save just stored the same values, and
                        // closes only when the save succeeds.
                        onSave(
                            displayName.value.trim(),
                            heightCm.value,
                            gender.value,
                            birthDate.value,
                        ) { success ->
                            Toast.makeText(
                                barContext,
                                if (success) "Saved" else "Save failed",
                                Toast.LENGTH_SHORT,
                            ).show()
                            if (success) {
                                onClose()
                            }
                        }
                    } else {
                        // Without auto-save, the primary button only closes the screen and saves
                        // nothing.
                        onClose()
                    }
                },
            )
        },
    ) { innerPadding ->
        ProfileFormContent(
            paddingValues = paddingValues,
            profile = profile,
            avatarUrl = avatarUrl,
            displayName = displayName,
            heightCm = heightCm,
            gender = gender,
            birthDate = birthDate,
            showGenderSheet = showGenderSheet,
            showHeightSheet = showHeightSheet,
            showBirthDatePicker = showBirthDatePicker,
            showPhotoOptions = showPhotoOptions,
            pendingAvatarUri = pendingAvatarUri,
            launchPicker = {
                launcher.launch("image/*")
            },
            autoSaveOnChange = autoSaveOnChange,
            isSaving = isSaving,
            context = context,
            onSave = onSave,
            lastAutoSavedKey = lastAutoSavedKey,
            contentPadding = innerPadding,
        )
    }

    // The cropper needs both the flag and a decoded bitmap; cancel and confirm clear both.
    if (showAvatarCropper.value && selectedAvatar.value != null) {
        FullScreenAvatarCropper(
            bitmap = selectedAvatar.value!!,
            onCancel = {
                showAvatarCropper.value = false
                selectedAvatar.value = null
            },
            onConfirm = { cropped ->
                val bytes = cropped.compressJpeg(quality = 88, maxDim = 512)
                if (bytes != null) {
                    // The upload runs asynchronously; the picker and cropper state below is
                    // cleared at once, whatever the upload result.
                    onUploadAvatar(bytes) { result ->
                        result.onSuccess {
                            Toast.makeText(context, "Avatar uploaded", Toast.LENGTH_SHORT).show()
                        }.onFailure {
                            Toast.makeText(context, it.message ?: "Upload failed", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    Toast.makeText(context, "Failed to process image", Toast.LENGTH_LONG).show()
                }
                showAvatarCropper.value = false
                selectedAvatar.value = null
                pendingAvatarUri.value = null
                showPhotoOptions.value = false
            },
        )
    }

    if (showGenderSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showGenderSheet.value = false },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            ) {
                Text("Gender", style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(12.dp))
                // The stored gender codes are 0, 1 and 2 in this order.
                listOf("Male" to 0, "Female" to 1, "Other" to 2).forEach { (label, value) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                gender.value = value
                                showGenderSheet.value = false
                            }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = gender.value == value,
                            onClick = {
                                gender.value = value
                                showGenderSheet.value = false
                            },
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(label)
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }

    if (showHeightSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showHeightSheet.value = false },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            ) {
                Text("Height", style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(8.dp))
                Text("Select height in cm")
                Spacer(modifier = Modifier.height(12.dp))

                // Unparseable text opens the wheel at 170; the picker only writes whole
                // centimetres back as text.
                HorizontalPickerWheelTemp(
                    value = heightCm.value.toIntOrNull() ?: 170,
                    onChange = { heightCm.value = it.toString() },
                    range = 140..210,
                )

                Spacer(modifier = Modifier.height(8.dp))
                Text("${heightCm.value} cm", color = Neutral50)
                Spacer(modifier = Modifier.height(12.dp))
                Button(
                    onClick = { showHeightSheet.value = false },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Done")
                }
            }
        }
    }

    if (showBirthDatePicker.value) {
        // The state is created inside the condition, so each opening starts from the current
        // birthDate.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = isoDateToUtcMillis(birthDate.value),
        )
        ModalBottomSheet(
            onDismissRequest = { showBirthDatePicker.value = false },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            ) {
                Text("Birth date", style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(12.dp))
                DatePicker(state = datePickerState)
                Spacer(modifier = Modifier.height(12.dp))
                Button(
                    onClick = {
                        val millis = datePickerState.selectedDateMillis
                        if (millis != null) {
                            // With no date selected, "Done" keeps the previous birth date.
                            birthDate.value = utcMillisToIsoDate(millis)
                        }
                        showBirthDatePicker.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Done")
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Returns JPEG bytes with the longest side at most maxDim and the aspect ratio kept, or null if
 * scaling or encoding throws.
 */
private fun Bitmap.compressJpeg(quality: Int, maxDim: Int): ByteArray? {
    return try {
        // Images already within maxDim are encoded without scaling.
        val scaled = if (maxOf(width, height) <= maxDim) this else {
            // For example, 2000x1500 with maxDim 512 gives a ratio of 0.256 and a 512x384 result.
            val ratio = maxDim.toFloat() / maxOf(width, height).toFloat()
            // toInt truncates, so a very thin image such as 2000x1 gets a height of 0;
            // createScaledBitmap then throws, and the function returns null.
            val newW = (width * ratio).toInt()
            val newH = (height * ratio).toInt()
            Bitmap.createScaledBitmap(this, newW, newH, true)
        }
        val out = ByteArrayOutputStream()
        // Quality is clamped to 1..100, the range Bitmap.compress accepts.
        scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), out)
        out.toByteArray()
    } catch (_: Exception) {
        null
    }
}
