/*
 * Builds a profile form in Compose that edits a display name, height, gender and birth date, and
 * lets the user pick, crop and upload an avatar. ProfileScreen owns every form value as a
 * remembered MutableState holder. It hands the same holders to ProfileScreenContent (the rows),
 * ProfileActions (the bottom bar) and its own bottom sheets, which all read and write them
 * directly. Saving always goes through the caller's onSave callback, from the Save button, the
 * nickname edit icon or a debounced auto-save that runs only when autoSaveOnChange is true.
 * lastAutoSavedKey holds a "|"-joined snapshot of the last values sent so repeats are skipped. The
 * avatar path runs from the GetContent picker through decoding, the full-screen cropper and
 * exportCroppedSquare to JPEG bytes for onUploadAvatar.
 */
package com.zenritor.yolofit.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenritor.yolofit.data.model.UserProfile
import com.zenritor.yolofit.ui.common.YoloCachedNetworkImage
import com.zenritor.yolofit.ui.common.YoloTopBar
import com.zenritor.yolofit.ui.theme.Neutral50
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Hosts the whole form: a Scaffold with the top bar, the content rows and the action bar, plus
 * overlays for the cropper and the gender, height and birth-date sheets, each shown by its own
 * Boolean holder. Values come from profile on first composition and whenever the matching profile
 * field changes. They are written back only through onSave.
 */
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
    // Captured by the picker, save and upload callbacks so they can show toasts after this
    // composition has finished.
    val context = LocalContext.current
    // Keyed on the profile's name, so a newly loaded profile replaces the holder and any unsaved
    // edit; otherwise edits survive recomposition. A null profile gives "".
    val displayName = remember(profile?.displayName) { mutableStateOf(profile?.displayName.orEmpty()) }
    // Height is kept as text, so the form and the saved key carry it as a String; a profile height
    // of 182 gives "182", and no profile gives "170".
    val heightCm = remember(profile?.heightCm) { mutableStateOf((profile?.heightCm ?: 170).toString()) }
    // A missing gender falls back to 1, which the gender sheet lists as "Male".
    val gender = remember(profile?.gender) { mutableStateOf(profile?.gender ?: 1) }
    // ifBlank turns "" or "  " into null so the elvis fallback also covers a blank stored date,
    // not only a missing one.
    val birthDate = remember(profile?.birthDate) { mutableStateOf(profile?.birthDate?.ifBlank { null } ?: "2000-01-01") }
    // The same flag drives the Save button's busy label and the spinner over the avatar.
    val isSaving = remember { mutableStateOf(false) }
    // Only ever reset to false, after a crop is confirmed.
    val showPhotoOptions = remember { mutableStateOf(false) }
    // Only ever reset to null, after a crop is confirmed.
    val pendingAvatarUri = remember { mutableStateOf<Uri?>(null) }
    // Holds the freshly decoded picture until the cropper is confirmed or dismissed; the cropper
    // is shown only while this is non-null.
    val selectedAvatar = remember { mutableStateOf<Bitmap?>(null) }
    val showAvatarCropper = remember { mutableStateOf(false) }
    // Stays false until the baseline key is set, so the auto-save effect cannot fire before there
    // is a baseline to compare with.
    val didInitAutoSave = remember { mutableStateOf(false) }
    // The last "|"-joined key handed to onSave; the empty starting value matches no real key
    // because real keys always contain the separators.
    val lastAutoSavedKey = remember { mutableStateOf("") }

    // Each of these three flags shows its bottom sheet while true; the content rows set them and
    // the sheets clear them.
    val showGenderSheet = remember { mutableStateOf(false) }
    val showHeightSheet = remember { mutableStateOf(false) }
    val showBirthDatePicker = remember { mutableStateOf(false) }

    // GetContent passes null when the user backs out of the chooser, and that case is ignored.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Decoding can throw for unreadable or unsupported content, and the exception message is
        // then shown instead of opening the cropper.
        try {
            // ImageDecoder needs API 28; older devices use the MediaStore call.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri))
            } else {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            }
            // The bitmap is stored before the flag is raised, so the cropper's null check already
            // passes when the flag becomes true.
            selectedAvatar.value = bitmap
            showAvatarCropper.value = true
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: "Failed to load image", Toast.LENGTH_LONG).show()
        }
    }

    // The height must parse as a whole number, so "17a" or "" disables Save; the gender values the
    // sheet offers (0, 1, 2) always pass the >= 0 test.
    val canSave = displayName.value.isNotBlank() &&
        heightCm.value.toIntOrNull() != null &&
        gender.value >= 0 &&
        birthDate.value.isNotBlank()

    // Lets the bottom bar pad itself above the system navigation bar.
    val bottomSystemPadding = WindowInsets.navigationBars.asPaddingValues()
    // Example: name " Ann ", height "170", gender 0 and date "1995-03-02" give
    // "Ann|170|0|1995-03-02". The auto-save effect, ProfileActions and onSaveClick build the same
    // format; if one of them changed it, keys would never match and identical values would be
    // saved again.
    val autoSaveSnapshotKey =
        "${displayName.value.trim()}|${heightCm.value}|${gender.value}|${birthDate.value}"

    // Initialize auto-save baseline once per screen entry.
    LaunchedEffect(autoSaveOnChange) {
        // Setting this flag is also a key of the auto-save effect, so that effect restarts.
        // Because the baseline equals the current values, that run stops at the key check without
        // saving. With autoSaveOnChange false the flag stays false and the effect exits at once.
        didInitAutoSave.value = autoSaveOnChange
        if (autoSaveOnChange) {
            // The key read here is the one from the composition that launched the effect, that is
            // the values as loaded.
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
        // Any change to a field restarts this effect, and the restart cancels the pending delay,
        // so only values that stay put for 650 ms are saved. Typing "Ann" quickly gives one save
        // after the last keystroke, not three.
        if (!autoSaveOnChange || !didInitAutoSave.value) return@LaunchedEffect
        // The same rule as canSave, checked again here because canSave is a value from the
        // composition that launched this effect.
        val canSaveNow = displayName.value.isNotBlank() &&
            heightCm.value.toIntOrNull() != null &&
            gender.value >= 0 &&
            birthDate.value.isNotBlank()
        // Invalid values leave lastAutoSavedKey untouched, so the first valid change after them is
        // saved.
        if (!canSaveNow) return@LaunchedEffect
        delay(650L)
        // Built after the delay from the current state, which is the value that stayed stable for
        // the whole wait.
        val key = "${displayName.value.trim()}|${heightCm.value}|${gender.value}|${birthDate.value}"
        // Values changed and then changed back to the saved ones (say "Ann" to "An" to "Ann") end
        // here without a save.
        if (key == lastAutoSavedKey.value) return@LaunchedEffect
        // Recorded before the result arrives, so a failed save is not retried until some value
        // changes.
        lastAutoSavedKey.value = key

        // Only the name is trimmed; the height and date strings are passed as they are.
        onSave(
            displayName.value.trim(),
            heightCm.value,
            gender.value,
            birthDate.value,
        ) { success ->
            Toast.makeText(context, if (success) "Saved" else "Save failed", Toast.LENGTH_SHORT).show()
        }
    }

    // The bottom bar closes over the same holders, so it always saves the values shown in the
    // rows.
    Scaffold(
        containerColor = Color(0xFFF2F2F7),
        topBar = { ProfileTopBarSlot(showTopBar = true, onBack = onClose) },
        bottomBar = {
            val barContext = LocalContext.current
            ProfileActions(
                hideBottomBar = false,
                bottomSystemPadding = bottomSystemPadding,
                onCancel = onClose,
                canSave = canSave,
                isSaving = isSaving.value,
                displayNameState = displayName,
                heightCmState = heightCm,
                genderState = gender,
                birthDateState = birthDate,
                lastAutoSavedKeyState = lastAutoSavedKey,
                onSave = { _, _, _, _, _ ->
                    // "Save" saves again even if auto-save just stored the same values. With
                    // auto-save (edit mode) it closes only when the save succeeds; in profile
                    // completion it stays, and AppRoot routes home once the profile is complete.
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
                        if (success && autoSaveOnChange) {
                            onClose()
                        }
                    }
                },
            )
        },
    ) { innerPadding ->
        ProfileScreenContent(
            paddingValues = paddingValues,
            avatarUrl = avatarUrl,
            nicknameInputState = displayName,
            heightCmInputState = heightCm,
            genderInputState = gender,
            birthDateInputState = birthDate,
            showGenderPickerState = showGenderSheet,
            showHeightPickerState = showHeightSheet,
            showBirthDatePickerState = showBirthDatePicker,
            avatarPickerLauncher = launcher,
            localAvatarBitmapState = selectedAvatar,
            isEmbedded = autoSaveOnChange,
            isUploadingAvatarState = isSaving,
            context = context,
            onSaveProfile = onSave,
            isEditingNicknameState = remember { mutableStateOf(false) },
            lastAutoSavedKey = lastAutoSavedKey,
            innerPadding = innerPadding,
        )
    }

    // The !! below relies on this check. Both conditions must hold, so clearing either the flag or
    // the bitmap hides the cropper.
    if (showAvatarCropper.value && selectedAvatar.value != null) {
        FullScreenAvatarCropper(
            bitmap = selectedAvatar.value!!,
            onDismiss = {
                showAvatarCropper.value = false
                selectedAvatar.value = null
            },
            onConfirm = { cropped ->
                val bytes = cropped.compressJpeg(quality = 88, maxDim = 512)
                if (bytes != null) {
                    // The upload result only shows a toast; the cropper state below is cleared
                    // right away, without waiting for it.
                    onUploadAvatar(bytes) { result ->
                        result.onSuccess {
                            // The uploaded URL carried by the Result is not used here.
                            Toast.makeText(context, "Avatar uploaded", Toast.LENGTH_SHORT).show()
                        }.onFailure {
                            Toast.makeText(context, it.message ?: "Upload failed", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    // Reached when compressJpeg returns null, which happens when scaling or
                    // encoding throws.
                    Toast.makeText(context, "Failed to process image", Toast.LENGTH_LONG).show()
                }
                showAvatarCropper.value = false
                selectedAvatar.value = null
                pendingAvatarUri.value = null
                showPhotoOptions.value = false
            },
        )
    }

    // A tap on the row or on its radio button sets the value and closes the sheet. With auto-save
    // on, that change starts the debounced save.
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
                // Male is stored as 1 and Female as 0, as genderLabel shows them and the scale
                // command sends them; Other is 2.
                listOf("Male" to 1, "Female" to 0, "Other" to 2).forEach { (label, value) ->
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

    // The wheel writes heightCm as soon as a scroll settles or a number is tapped; Done only
    // closes the sheet.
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

                // A height that isn't a number opens the wheel at 170. A stored 135 still reads
                // "135 cm" below until the wheel writes a value.
                HorizontalPickerWheel(
                    value = heightCm.value.toIntOrNull() ?: 170,
                    onChange = { heightCm.value = it.toString() },
                    range = 140..210,
                )

                Spacer(modifier = Modifier.height(8.dp))
                // Shows the raw string, so it reflects exactly what onSave would send.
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

    // The picker state is created inside this branch, so each time the sheet opens it starts from
    // the current birthDate.
    if (showBirthDatePicker.value) {
        // The Material date picker works in UTC-midnight milliseconds, hence the ISO-to-UTC
        // conversion.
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
                            // With no date selected, Done closes the sheet and leaves birthDate
                            // unchanged.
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
 * Shrinks the bitmap so its longer side is at most maxDim, keeping the aspect ratio, then encodes
 * it as JPEG. Example: 2000x1000 with maxDim 512 gives ratio 0.256 and 512x256. Any exception
 * returns null, which the caller turns into an error toast.
 */
private fun Bitmap.compressJpeg(quality: Int, maxDim: Int): ByteArray? {
    return try {
        // A bitmap already within maxDim is encoded at its own size, never enlarged.
        val scaled = if (maxOf(width, height) <= maxDim) this else {
            val ratio = maxDim.toFloat() / maxOf(width, height).toFloat()
            // toInt truncates, so a side can come out one pixel short of the exact ratio.
            val newW = (width * ratio).toInt()
            val newH = (height * ratio).toInt()
            Bitmap.createScaledBitmap(this, newW, newH, true)
        }
        val out = ByteArrayOutputStream()
        // Quality is forced into 1..100 before it reaches Bitmap.compress.
        scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), out)
        out.toByteArray()
    } catch (_: Exception) {
        null
    }
}

/**
 * A row of the whole numbers in range that scrolls sideways and snaps the nearest number to the
 * centre. The centred number is written through onChange when a scroll settles, and a tapped number
 * at once; a value outside the range opens the row at the nearer end without writing anything.
 */
@Composable
private fun HorizontalPickerWheel(value: Int, onChange: (Int) -> Unit, range: IntRange) {
    // Index k in this list holds range.first + k, which the index arithmetic below relies on.
    val values = range.toList()
    // Example: 175 in 140..210 gives index 35; 120 gives -20, which becomes 0.
    val selectedIndex = (value - range.first).coerceIn(0, values.lastIndex)
    // The initial index only applies when the state is first created; later value changes are
    // handled by the scroll effect below.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    // Both values are wrapped so that the long-running collector below sees the latest callback
    // and value without being restarted.
    val currentOnChange by rememberUpdatedState(onChange)
    val currentValue by rememberUpdatedState(value)
    // Also used below to work out the side padding, so each number's slot and the centring math
    // stay in step.
    val itemWidth = 56.dp

    // Picks the visible item whose centre is nearest the viewport centre. Example: viewport 0..360
    // has centre 180, so an item at offset 150 with size 60 is chosen at distance 0. With nothing
    // laid out yet it falls back to the first visible index.
    fun centredIndex(): Int {
        val info = listState.layoutInfo
        val centre = (info.viewportStartOffset + info.viewportEndOffset) / 2
        return info.visibleItemsInfo.minByOrNull { abs(it.offset + it.size / 2 - centre) }?.index
            ?: listState.firstVisibleItemIndex
    }

    // A value set from outside, such as a tapped number, is scrolled to the centre.
    LaunchedEffect(selectedIndex) {
        // The call is skipped when the item is already centred, so a value the settle collector
        // has just written does not start another scroll.
        if (centredIndex() != selectedIndex) listState.animateScrollToItem(selectedIndex)
    }
    // The first emission is the resting state on opening, so only a scroll that has run writes.
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the flag changes, and the filter keeps only the moves to
        // "stopped". A fling that ends on 172 while value is 170 calls onChange(172); ending on
        // 170 writes nothing.
        snapshotFlow { listState.isScrollInProgress }.drop(1).filter { !it }.collect {
            val centred = values[centredIndex()]
            if (centred != currentValue) currentOnChange(centred)
        }
    }

    // BoxWithConstraints supplies maxWidth for the padding below.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The side padding lets the first and last numbers reach the centre.
        val sidePadding = ((maxWidth - itemWidth) / 2).coerceAtLeast(0.dp)
        // The snap fling behaviour ends each fling with an item aligned, which the settle
        // collector then reads as the centred number.
        LazyRow(
            state = listState,
            flingBehavior = rememberSnapFlingBehavior(listState),
            contentPadding = PaddingValues(horizontal = sidePadding),
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) {
            // Each number gets a fixed 56dp slot, the same itemWidth the padding is based on.
            items(values.size) { idx ->
                val number = values[idx]
                Row(
                    modifier = Modifier
                        .width(itemWidth)
                        .height(56.dp)
                        .clickable { currentOnChange(number) },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The highlight follows the value passed in, not the centred item, so it moves
                    // only after onChange has updated the caller's state.
                    Text(
                        text = "$number",
                        color = if (idx == selectedIndex) Color(0xFF7B2CEB) else Color(0xFF8E8E93),
                        fontWeight = if (idx == selectedIndex) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

private fun launchImagePicker(launcher: ManagedActivityResultLauncher<String, Uri?>) {
    launcher.launch("image/*")
}

/**
 * Passes the text to setName unchanged, with no trimming or checks.
 */
private fun onNameChanged(nameState: MutableState<String>, value: String) {
    setName(nameState, value)
}

/**
 * Toggles the nickname row between showing and editing. The key is stored before onSave is called,
 * so an auto-save run that reaches its key check with the same values skips the duplicate save.
 */
private fun onSaveClick(
    onSave: (String, String, Int, String, (Boolean) -> Unit) -> Unit,
    isEditingState: MutableState<Boolean>,
    nameState: MutableState<String>,
    heightCmState: MutableState<String>,
    genderState: MutableState<Int>,
    birthDateState: MutableState<String>,
    lastAutoSavedKeyState: MutableState<String>,
    context: Context
) {
    if (!isEditing(isEditingState)) {
        // enter edit mode
        setEditing(isEditingState, true)
    } else {
        // A blank name skips the saved key and the save with no message, but edit mode still ends
        // below.
        if (readName(nameState).isNotBlank()) {
            // key of the values being saved
            setLastAutoSavedKey(
                lastAutoSavedKeyState,
                "${readName(nameState).trim()}|${readHeightCm(heightCmState)}|${readGender(genderState)}|${readBirthDate(birthDateState)}"
            )
            // The callback only shows a toast; neither the key nor the edit flag depends on the
            // outcome.
            onSave(
                readName(nameState).trim(),
                readHeightCm(heightCmState),
                readGender(genderState),
                readBirthDate(birthDateState)
            ) { ok ->
                Toast.makeText(context, if (ok) "Saved" else "Save failed", Toast.LENGTH_SHORT).show()
            }
        }
        // Runs before onSave reports back, so the row shows plain text again even if the save then
        // fails.
        setEditing(isEditingState, false)
    }
}

/**
 * Shows a check icon with "Save" as its description while editing, and a pencil with "Edit"
 * otherwise, matching what onSaveClick will do on the next tap.
 */
@Composable
private fun SaveEditIcon(editing: MutableState<Boolean>) {
    Icon(
        imageVector = if (isEditing(editing)) Icons.Default.CheckCircle else Icons.Default.Edit,
        contentDescription = if (isEditing(editing)) "Save" else "Edit",
        tint = Color(0xFF7B2CEB)
    )
}

/**
 * Sets the given flag to true, nothing more.
 */
private fun openPhotoSheet(showPhotoSheet: MutableState<Boolean>) {
    setPhotoSheetVisible(showPhotoSheet, true)
}

/**
 * Sets the gender sheet flag to true, nothing more.
 */
private fun openGenderSheet(showGenderSheet: MutableState<Boolean>) {
    setGenderSheetVisible(showGenderSheet, true)
}

/**
 * Sets the height sheet flag to true, nothing more.
 */
internal fun openHeightSheet(showHeightSheet: MutableState<Boolean>) {
    setHeightSheetVisible(showHeightSheet, true)
}

/**
 * Hides the cropper and drops the picked bitmap, leaving any avatar already shown as it is.
 */
private fun onCropCancel(isCropping: MutableState<Boolean>, pickedBitmap: MutableState<Bitmap?>) {
    setCropping(isCropping, false)
    setPickedBitmap(pickedBitmap, null)
}

/**
 * Encodes the cropped bitmap and shows it as the local avatar before the upload starts. isSaving
 * is raised for the upload and lowered in the callback whether it succeeds or fails.
 */
private fun onCropped(
    context: Context,
    onSaveAvatar: (ByteArray, (Result<String>) -> Unit) -> Unit,
    isCropping: MutableState<Boolean>,
    pickedBitmap: MutableState<Bitmap?>,
    avatarBitmap: MutableState<Bitmap?>,
    isSaving: MutableState<Boolean>,
    croppedBitmap: Bitmap
) {
    // bitmapToJpeg reports failure as an empty array, not null, hence the isEmpty check.
    val imageBytes = bitmapToJpeg(croppedBitmap)
    // On failure the cropper still closes, but no preview or upload happens.
    if (imageBytes.isEmpty()) {
        Toast.makeText(context, "Failed to process selected image.", Toast.LENGTH_SHORT).show()
        setCropping(isCropping, false)
        setPickedBitmap(pickedBitmap, null)
        return
    }
    // The preview is set before the upload, so the new picture shows even while the upload is
    // running.
    setAvatarBitmap(avatarBitmap, croppedBitmap)
    setCropping(isCropping, false)
    setPickedBitmap(pickedBitmap, null)

    // Raised just before the upload call and lowered first thing in its callback.
    setSaving(isSaving, true)
    onSaveAvatar(imageBytes) { result ->
        setSaving(isSaving, false)
        result.onSuccess {
            Toast.makeText(context, "Avatar saved", Toast.LENGTH_SHORT).show()
        }.onFailure { ex ->
            Toast.makeText(context, ex.message ?: "Save failed", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Offers only Male (1) and Female (0); a tap closes the sheet first and then stores the value.
 */
@Composable
private fun GenderSheetContent(showGenderSheet: MutableState<Boolean>, genderState: MutableState<Int>) {
    // Bottom sheet content
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Select Gender")
        listOf("Male" to 1, "Female" to 0).forEach { (label, value) ->
            TextButton(
                onClick = {
                    setGenderSheetVisible(showGenderSheet, false)
                    setGender(genderState, value)
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(label) }
        }
    }
}

/**
 * Hides the gender sheet without touching the gender value.
 */
private fun onGenderSheetDismiss(showGenderSheet: MutableState<Boolean>) {
    setGenderSheetVisible(showGenderSheet, false)
}

/**
 * Hides the height sheet without touching the height value.
 */
private fun onHeightSheetDismiss(showHeightSheet: MutableState<Boolean>) {
    setHeightSheetVisible(showHeightSheet, false)
}

/**
 * Lists every height from 120 to 220 as a row; unlike ProfileScreen, this takes the height as an
 * Int holder.
 */
@Composable
private fun HeightSheetContent(showHeightSheet: MutableState<Boolean>, value: MutableState<Int>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Select Height")
        // The list gets a fixed 360dp height, so the column around it does not depend on the
        // list's full content height.
        LazyColumn(modifier = Modifier.fillMaxWidth().height(360.dp)) {
            val heights = (120..220).toList()
            items(heights.size) { idx -> heightItem(heights, idx, showHeightSheet, value) }
        }
    }
}

/**
 * One row of the height list: the label, a button that stores this height and closes the sheet,
 * and a divider. The button reads "Selected" when the holder already equals this height.
 */
@Composable
internal fun heightItem(
    heights: List<Int>,
    idx: Int,
    showHeightSheet: MutableState<Boolean>,
    value: MutableState<Int>
) {
    // heights[idx] assumes idx comes from the same list's indices, as the items call supplies.
    val h = heights[idx]
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "$h cm",
            modifier = Modifier.weight(1f)
        )
        val isSelected = value.value == h
        TextButton(onClick = {
            setHeight(value, h)
            setHeightSheetVisible(showHeightSheet, false)
        }) { Text(if (isSelected) "Selected" else "Select") }
    }
    HorizontalDivider()
}

/**
 * Each of these helpers is a single read or write of a MutableState value with no checks, so
 * callers see the same behaviour as touching .value directly.
 */
private fun setName(nameState: MutableState<String>, value: String) { nameState.value = value }

private fun isEditing(editingState: MutableState<Boolean>): Boolean = editingState.value

private fun setEditing(editingState: MutableState<Boolean>, value: Boolean) { editingState.value = value }

private fun readName(nameState: MutableState<String>): String = nameState.value

private fun readHeightCm(heightCmState: MutableState<String>): String = heightCmState.value

private fun readBirthDate(birthDateState: MutableState<String>): String = birthDateState.value

private fun readGender(genderState: MutableState<Int>): Int = genderState.value

private fun setLastAutoSavedKey(keyState: MutableState<String>, value: String) { keyState.value = value }

private fun setPhotoSheetVisible(sheetState: MutableState<Boolean>, visible: Boolean) { sheetState.value = visible }

private fun setGenderSheetVisible(sheetState: MutableState<Boolean>, visible: Boolean) { sheetState.value = visible }

private fun setHeightSheetVisible(sheetState: MutableState<Boolean>, visible: Boolean) { sheetState.value = visible }

private fun setCropping(croppingState: MutableState<Boolean>, value: Boolean) { croppingState.value = value }

private fun setPickedBitmap(bitmapState: MutableState<Bitmap?>, bitmap: Bitmap?) { bitmapState.value = bitmap }

private fun setAvatarBitmap(bitmapState: MutableState<Bitmap?>, bitmap: Bitmap?) { bitmapState.value = bitmap }

private fun setSaving(savingState: MutableState<Boolean>, value: Boolean) { savingState.value = value }

private fun setGender(genderState: MutableState<Int>, value: Int) { genderState.value = value }

/**
 * Works on an Int holder; the String-based height used by ProfileScreen does not go through this.
 */
private fun setHeight(heightState: MutableState<Int>, value: Int) { heightState.value = value }

/**
 * A date picker with two buttons: the first closes the sheet without writing, and the second
 * writes the selected day as an ISO string, if there is one, before closing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerSheetContent(
    datePickerState: DatePickerState,
    dateText: MutableState<String>,
    showSheet: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        DatePicker(state = datePickerState)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = { showSheet.value = false },
                content = { Text(text = "Hủy") }
            )
            TextButton(
                onClick = {
                    datePickerState.selectedDateMillis?.let { millis ->
                        dateText.value = utcMillisToIsoDate(millis)
                    }
                    showSheet.value = false
                },
                content = { Text(text = "Xong") }
            )
        }
    }
}

// Falls back to 2000-01-01 when the value isn't an ISO date.
private fun parseBirthDate(value: String): LocalDate = try {
    // ISO_LOCAL_DATE needs two-digit month and day, so "1995-3-2" or "" drops to the fallback.
    LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE)
} catch (e: Exception) {
    LocalDate.of(2000, 1, 1)
}

/**
 * Converts an ISO date to UTC midnight millis for the date picker. Example: "2000-01-01" gives
 * 946684800000, and so does any string that doesn't parse.
 */
internal fun isoDateToUtcMillis(value: String): Long {
    return parseBirthDate(value).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
}

/**
 * Reading in UTC keeps the day the picker chose, whatever the device's time zone. Example:
 * 946684800000 gives "2000-01-01".
 */
internal fun utcMillisToIsoDate(value: Long): String {
    return Instant.ofEpochMilli(value)
        .atZone(ZoneOffset.UTC)
        .toLocalDate()
        .format(DateTimeFormatter.ISO_LOCAL_DATE)
}

/**
 * The whole avatar area is one click target for onPickImage; a spinner is drawn over the circle
 * while isUploadingAvatar is true.
 */
@Composable
private fun AvatarSection(avatarUrl: String?, avatarBitmap: Bitmap?, isUploadingAvatar: Boolean, onPickImage: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .clickable(onClick = onPickImage)
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // AvatarCircle picks the local bitmap first, then the URL, then a placeholder icon.
            AvatarCircle(avatarUrl = avatarUrl, localPreview = avatarBitmap, size = 88.dp)
            if (isUploadingAvatar) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = Color.White,
                    strokeWidth = 3.dp
                )
            }
        }
    }
}

/**
 * Shows the bitmap inside a square crop frame as wide as the available width, and lets the user
 * pinch and drag it before exporting. fillScale is the smallest scale at which the bitmap covers
 * the whole square, so with userScale 1 there are no empty edges. The confirm button hands the
 * current scale and offsets to exportCroppedSquare.
 */
@Composable
fun BoxWithConstraintsScope.FullScreenAvatarCropperContent(
    bitmap: Bitmap,
    onCancel: () -> Unit,
    onConfirm: (Bitmap) -> Unit
) {
    val density = LocalDensity.current
    // The crop frame is a square with sides of maxWidth in pixels; the canvas and the export both
    // use this size.
    val cropPx = with(density) { maxWidth.toPx() }
    val bitmapWidth = bitmap.width.toFloat()
    val bitmapHeight = bitmap.height.toFloat()
    // Example: a 4000x3000 bitmap with cropPx 1080 gives max(0.27, 0.36) = 0.36, drawn at
    // 1440x1080, which covers the square.
    val fillScale = max(cropPx / bitmapWidth, cropPx / bitmapHeight)

    // userScale multiplies fillScale; the offsets are pixel shifts from the centred position and
    // start at 0, so the bitmap opens centred.
    var userScale by remember { mutableStateOf(1f) }
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }

    // Keeps the zoom in 1..5 and the offsets within the area the scaled bitmap can cover.
    fun clamp(scaleValue: Float, x: Float, y: Float): Triple<Float, Float, Float> {
        // Example at scale 1 for the bitmap above: maxX = (1440 - 1080) / 2 = 180 and maxY = 0, so
        // the picture can slide 180 px either way but not up or down.
        val clampedScale = scaleValue.coerceIn(1f, 5f)
        val drawScale = fillScale * clampedScale
        val maxX = ((bitmapWidth * drawScale - cropPx) / 2f).coerceAtLeast(0f)
        val maxY = ((bitmapHeight * drawScale - cropPx) / 2f).coerceAtLeast(0f)
        return Triple(
            clampedScale,
            x.coerceIn(-maxX, maxX),
            y.coerceIn(-maxY, maxY)
        )
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The weighted spacers above and below centre the crop frame vertically.
        Spacer(modifier = Modifier.weight(1f))
        // The frame is clipped to a circle for display, but the export takes the full square,
        // corners included.
        Canvas(
            modifier = Modifier
                .size(this@FullScreenAvatarCropperContent.maxWidth)
                .clip(CircleShape)
                .pointerInput(Unit) {
                    // zoomChange is a factor for this gesture step, so it multiplies the running
                    // scale. The clamped triple is written back at once, so the bitmap can never
                    // be dragged past an edge.
                    detectTransformGestures { _, panChange, zoomChange, _ ->
                        val (scaleValue, xValue, yValue) = clamp(
                            scaleValue = userScale * zoomChange,
                            x = offsetX + panChange.x,
                            y = offsetY + panChange.y
                        )
                        userScale = scaleValue
                        offsetX = xValue
                        offsetY = yValue
                    }
                }
        ) {
            // The native canvas is used so the bitmap can be drawn with separate source and
            // destination rectangles.
            val canvas = drawContext.canvas.nativeCanvas
            val drawScale = fillScale * userScale
            val drawWidth = bitmapWidth * drawScale
            val drawHeight = bitmapHeight * drawScale
            // Example: drawWidth 1440 and cropPx 1080 give left = -180 + offsetX, so offsetX 180
            // puts the bitmap's left edge at the frame's left edge.
            val left = (cropPx - drawWidth) / 2f + offsetX
            val top = (cropPx - drawHeight) / 2f + offsetY
            val src = android.graphics.Rect(0, 0, bitmap.width, bitmap.height)
            val dst = RectF(left, top, left + drawWidth, top + drawHeight)
            canvas.drawBitmap(bitmap, src, dst, null)
        }
        Spacer(modifier = Modifier.weight(1f))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = onCancel,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .background(Color(0xFF1F1F1F), RoundedCornerShape(24.dp))
            ) {
                Text("Hủy")
            }
            // Reads the scale and offsets at the moment of the tap, so the export matches what is
            // on screen.
            Button(
                onClick = {
                    val result = exportCroppedSquare(
                        source = bitmap,
                        cropPx = cropPx,
                        fillScale = fillScale,
                        userScale = userScale,
                        offsetX = offsetX,
                        offsetY = offsetY
                    )
                    onConfirm(result)
                },
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(24.dp)
            ) {
                Text("Xác nhận")
            }
        }
    }
}

// Result handler for the image picker: decodes the chosen image and marks the photo as changed.
internal fun onImagePicked(
    context: Context,
    uri: Uri?,
    pickedBitmapState: MutableState<Bitmap?>,
    photoChangedState: MutableState<Boolean>
) {
    // A cancelled pick does nothing and leaves both holders as they were.
    if (uri == null) {
        return
    }
    // decodeBitmapFromUri returns null rather than throwing, so a bad image is handled here with a
    // toast.
    val bitmap = decodeBitmapFromUri(context, uri)
    if (bitmap == null) {
        Toast.makeText(context, "Failed to read selected image.", Toast.LENGTH_SHORT).show()
        return
    }
    // The bitmap is stored before the changed flag is raised.
    pickedBitmapState.value = bitmap
    photoChangedState.value = true
}

/**
 * Shows the top bar only when showTopBar is true; the slot stays empty otherwise.
 */
@Composable
fun ProfileTopBarSlot(showTopBar: Boolean, onBack: () -> Unit) {
    if (showTopBar) {
        YoloTopBar(title = "Personal Info", onBack = onBack)
    }
}

/**
 * The Cancel and Save bar. onSave receives the trimmed name, the raw height, the gender, the date
 * and a null bitmap; nothing is drawn when hideBottomBar is true.
 */
@Composable
fun ProfileActions(
    hideBottomBar: Boolean,
    bottomSystemPadding: PaddingValues,
    onCancel: () -> Unit,
    canSave: Boolean,
    isSaving: Boolean,
    displayNameState: MutableState<String>,
    heightCmState: MutableState<String>,
    genderState: MutableState<Int>,
    birthDateState: MutableState<String>,
    onSave: (String, String, Int, String, Bitmap?) -> Unit,
    lastAutoSavedKeyState: MutableState<String>
) {
    if (!hideBottomBar) {
        // The bottom padding from bottomSystemPadding is added on top of the 12dp inner vertical padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .padding(bottom = bottomSystemPadding.calculateBottomPadding()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel calls onCancel directly and does not reset any field.
            TextButton(
                onClick = onCancel,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .background(Color(0xFFF2F2F7), RoundedCornerShape(24.dp))
            ) {
                Text("Cancel")
            }
            // Save is enabled only when the form can be saved and no save is running, so taps during
            // a save are ignored. It stores a "|"-joined key: name " Ann ", height "170", gender 1
            // and birth date "" give "Ann|170|1|". Only the name is trimmed, both in the key and in
            // the value passed to onSave.
            Button(
                onClick = {
                    lastAutoSavedKeyState.value = displayNameState.value.trim() + "|" + heightCmState.value + "|" + genderState.value + "|" + birthDateState.value
                    onSave(displayNameState.value.trim(), heightCmState.value, genderState.value, birthDateState.value, null)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                enabled = canSave && !isSaving,
                shape = RoundedCornerShape(24.dp)
            ) {
                // Shows "Please Wait..." while isSaving is true; the button is disabled for that
                // time as well.
                Text(if (isSaving) "Please Wait..." else "Save")
            }
        }
    }
}

// The profile screen's scrollable form: the nickname, date of birth, gender and
// height rows inside a card.
@Composable
fun ProfileScreenContent(
    paddingValues: PaddingValues,
    isEmbedded: Boolean,
    avatarUrl: String?,
    avatarPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    localAvatarBitmapState: MutableState<Bitmap?>,
    isUploadingAvatarState: MutableState<Boolean>,
    nicknameInputState: MutableState<String>,
    heightCmInputState: MutableState<String>,
    genderInputState: MutableState<Int>,
    birthDateInputState: MutableState<String>,
    onSaveProfile: (String, String, Int, String, (Boolean) -> Unit) -> Unit,
    context: Context,
    isEditingNicknameState: MutableState<Boolean>,
    showBirthDatePickerState: MutableState<Boolean>,
    showGenderPickerState: MutableState<Boolean>,
    showHeightPickerState: MutableState<Boolean>,
    lastAutoSavedKey: MutableState<String>,
    innerPadding: PaddingValues
) {
    // Property delegation reads and writes the holders owned by ProfileScreen, so a change here is
    // seen by the auto-save effect and the sheets.
    val localAvatarBitmap by localAvatarBitmapState
    val isUploadingAvatar by isUploadingAvatarState
    var nicknameInput by nicknameInputState
    val heightCmInput by heightCmInputState
    val genderInput by genderInputState
    val birthDateInput by birthDateInputState
    var isEditingNickname by isEditingNicknameState
    var showBirthDatePicker by showBirthDatePickerState
    var showGenderPicker by showGenderPickerState
    var showHeightPicker by showHeightPickerState

                        // The outer paddingValues and the Scaffold's innerPadding are both
                        // applied, then the whole form scrolls as one column.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(paddingValues)
                                .padding(innerPadding)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp, vertical = if (isEmbedded) 12.dp else 24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // The heading and hint text appear only outside embedded use.
                            if (!isEmbedded) {
                                Text(
                                    "Tell us about yourself",
                                    style = MaterialTheme.typography.headlineMedium,
                                    color = Color(0xFF1A1A1A)
                                )
                                Text(
                                    "Your profile helps us calculate body metrics accurately. Please enter the most accurate information you can.",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Color(0xFF8E8E93)
                                )
                            }

                            // Keyed on the launcher, so AvatarSection gets the same lambda across
                            // recompositions.
                            val launchAvatarPicker = remember(avatarPickerLauncher) {
                                {
                                    avatarPickerLauncher.launch("image/*")
                                }
                            }
                            AvatarSection(
                                avatarUrl,
                                localAvatarBitmap,
                                isUploadingAvatar,
                                launchAvatarPicker
                            )

                            Spacer(modifier = Modifier.height(4.dp))

                            // The card holds four rows, nickname, birth date, gender and height,
                            // separated by inset dividers.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(Color.White)
                                    .shadow(
                                        elevation = 8.dp,
                                        shape = RoundedCornerShape(18.dp),
                                        ambientColor = Color.Black.copy(alpha = 0.06f),
                                        spotColor = Color.Black.copy(alpha = 0.06f)
                                    ),
                                verticalArrangement = Arrangement.Top
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 62.dp)
                                        .padding(horizontal = 16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("Nickname", fontWeight = FontWeight.Medium)
                                    Spacer(Modifier.weight(1f))
                                    // While editing, the row shows a text field over 55% of the
                                    // width; otherwise plain text.
                                    if (isEditingNickname) {
                                        OutlinedTextField(
                                            value = nicknameInput,
                                            onValueChange = { nicknameInput = it },
                                            modifier = Modifier
                                                .fillMaxWidth(0.55f)
                                                .heightIn(min = 40.dp),
                                            singleLine = true
                                        )
                                    } else {
                                        // A blank name shows "Not set" in the secondary colour;
                                        // the holder still holds the blank value.
                                        Text(
                                            text = nicknameInput.ifBlank { "Not set" },
                                            color = if (nicknameInput.isBlank()) Color(0xFF8E8E93) else Color(0xFF1A1A1A),
                                            fontWeight = FontWeight.Medium
                                        )
                                    }
                                    Spacer(Modifier.size(8.dp))
                                    IconButton(
                                        onClick = {
                                            // Leaving edit mode saves the current inputs
                                            // All four inputs are saved together, not just the
                                            // nickname, and the raw height string is passed even
                                            // when it isn't a number. Only leaving edit mode
                                            // saves. Entering it never does.
                                            onSaveClick(onSaveProfile, isEditingNicknameState, nicknameInputState, heightCmInputState, genderInputState, birthDateInputState, lastAutoSavedKey, context)
                                        }
                                    ) {
                                        // The icon reads the same flag that onSaveClick flips, so
                                        // it changes on the same tap.
                                        SaveEditIcon(isEditingNicknameState)
                                    }
                                }

                                HorizontalDivider(
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                    thickness = 0.8.dp,
                                    color = Color(0xFFEDEDF2)
                                )

                                // Setting the flag is enough, because ProfileScreen reads it to
                                // show the date sheet.
                                val openBirthDatePicker = remember {
                                    {
                                        showBirthDatePicker = true
                                    }
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 62.dp)
                                        .clickable(onClick = openBirthDatePicker)
                                        .padding(horizontal = 16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("Date of Birth", fontWeight = FontWeight.Medium)
                                    Spacer(Modifier.weight(1f))
                                    // Shows a formatted date even when the stored text is not a
                                    // valid ISO date, falling back to Jan 01, 2000.
                                    Text(
                                        formatBirthDateDisplay(birthDateInput),
                                        color = Color(0xFF1A1A1A)
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Icon(
                                        imageVector = Icons.Default.ChevronRight,
                                        contentDescription = null,
                                        tint = Color(0xFF8E8E93)
                                    )
                                }

                                HorizontalDivider(
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                    thickness = 0.8.dp,
                                    color = Color(0xFFEDEDF2)
                                )

                                // Opens the gender sheet that ProfileScreen draws.
                                val openGenderPicker = remember {
                                    {
                                        showGenderPicker = true
                                    }
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 62.dp)
                                        .clickable(onClick = openGenderPicker)
                                        .padding(horizontal = 16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("Gender", fontWeight = FontWeight.Medium)
                                    Spacer(Modifier.weight(1f))
                                    // Maps the stored number to a label through genderLabel.
                                    Text(
                                        genderLabel(genderInput),
                                        color = Color(0xFF1A1A1A)
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Icon(
                                        imageVector = Icons.Default.ChevronRight,
                                        contentDescription = null,
                                        tint = Color(0xFF8E8E93)
                                    )
                                }

                                HorizontalDivider(
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                    thickness = 0.8.dp,
                                    color = Color(0xFFEDEDF2)
                                )

                                // Opens the height sheet that ProfileScreen draws.
                                val openHeightPicker = remember {
                                    {
                                        showHeightPicker = true
                                    }
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 62.dp)
                                        .clickable(onClick = openHeightPicker)
                                        .padding(horizontal = 16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("Height", fontWeight = FontWeight.Medium)
                                    Spacer(Modifier.weight(1f))
                                    // A height that isn't a number is shown as 170 cm here, while
                                    // the holder keeps the raw text.
                                    val parsedHeightCm = heightCmInput.toIntOrNull()
                                    Text(
                                        formatHeightDisplay(parsedHeightCm ?: 170),
                                        color = Color(0xFF1A1A1A)
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Icon(
                                        imageVector = Icons.Default.ChevronRight,
                                        contentDescription = null,
                                        tint = Color(0xFF8E8E93)
                                    )
                                }
                            }

                        }
}

/**
 * Draws a round avatar of the given size. A local bitmap wins over the URL, and a null or blank
 * URL shows a person icon on a grey circle.
 */
@Composable
private fun AvatarCircle(avatarUrl: String?, localPreview: Bitmap?, size: Dp) {
    if (localPreview != null) {
        // The local preview fills the square at the given size, with a circular background behind
        // it.
        Image(
            bitmap = localPreview.asImageBitmap(),
            contentDescription = "avatar",
            modifier = Modifier
                .width(size)
                .height(size)
                .background(Color(0xFFE5E5EA), CircleShape)
        )
        // Returning here means the URL is ignored while a local preview exists.
        return
    }

    if (avatarUrl.isNullOrBlank()) {
        Row(
            modifier = Modifier
                .width(size)
                .height(size)
                .background(Color(0xFFE5E5EA), CircleShape),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(imageVector = Icons.Default.Person, contentDescription = null, tint = Color(0xFF8E8E93))
        }
    } else {
        // The network image is clipped to a circle, and if it can't be shown the fallback draws
        // the same person icon as the empty case.
        YoloCachedNetworkImage(
            url = avatarUrl,
            contentDescription = "avatar",
            modifier = Modifier
                .width(size)
                .height(size)
                .clip(CircleShape)
                .background(Color(0xFFE5E5EA)),
            fallback = {
                Row(
                    modifier = Modifier
                        .width(size)
                        .height(size)
                        .background(Color(0xFFE5E5EA), CircleShape),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(imageVector = Icons.Default.Person, contentDescription = null, tint = Color(0xFF8E8E93))
                }
            },
        )
    }
}

/**
 * Example: "1995-03-02" gives "Mar 02, 1995". Locale.US fixes English month names, and an invalid
 * date gives "Jan 01, 2000".
 */
private fun formatBirthDateDisplay(birthDate: String): String {
    val parsed = parseBirthDate(birthDate)
    val month = parsed.month.getDisplayName(TextStyle.SHORT, Locale.US)
    val day = parsed.dayOfMonth.toString().padStart(2, '0')
    return "$month $day, ${parsed.year}"
}

/**
 * Values other than 0 and 1 show "Not set".
 */
private fun genderLabel(gender: Int): String = when (gender) {
    0 -> "Female"
    1 -> "Male"
    else -> "Not set"
}

/**
 * Example: 182 gives "182 cm".
 */
fun formatHeightDisplay(heightCm: Int): String = "$heightCm cm"

/**
 * Returns null when the resolver gives no stream, when BitmapFactory cannot decode the data, or
 * when anything throws; use closes the stream in every case.
 */
private fun decodeBitmapFromUri(context: Context, uri: Uri): Bitmap? {
    return try {
        context.contentResolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input) }
    } catch (e: Exception) {
        null
    }
}

/**
 * Encodes at quality 85 and returns an empty array instead of throwing, which onCropped checks
 * with isEmpty.
 */
private fun bitmapToJpeg(bitmap: Bitmap): ByteArray {
    return try {
        ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
            output.toByteArray()
        }
    } catch (e: Exception) {
        byteArrayOf()
    }
}

/**
 * Fills the screen with black and provides the constraints whose maxWidth sets the crop frame
 * size.
 */
@Composable
private fun FullScreenAvatarCropper(
    bitmap: Bitmap,
    onDismiss: () -> Unit,
    onConfirm: (Bitmap) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black)) {
        FullScreenAvatarCropperContent(bitmap, onDismiss, onConfirm)
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────────

// Crops the square visible in the crop frame out of the source bitmap and scales it to 512x512.
internal fun exportCroppedSquare(
    source: Bitmap,
    cropPx: Float,
    fillScale: Float,
    userScale: Float,
    offsetX: Float,
    offsetY: Float,
): Bitmap {
    // Inverts the cropper's drawing math: a frame pixel p maps to source pixel (p - imgLeft) /
    // totalScale. Example: a 4000x3000 source, cropPx 1080, fillScale 0.36, userScale 1 and
    // offsets 0 give imgLeft -180, srcX 500, srcY 0 and srcSize 3000, a 3000x3000 crop.
    val totalScale = fillScale * userScale
    val scaledW = source.width * totalScale
    val scaledH = source.height * totalScale
    val imgLeft = (cropPx - scaledW) / 2f + offsetX
    val imgTop  = (cropPx - scaledH) / 2f + offsetY
    // Clamping keeps the crop origin inside the source, even if the offsets leave the bitmap short
    // of the frame's edge.
    val srcX = ((0f - imgLeft) / totalScale).coerceIn(0f, (source.width  - 1).toFloat()).toInt()
    val srcY = ((0f - imgTop)  / totalScale).coerceIn(0f, (source.height - 1).toFloat()).toInt()
    // The frame side measured in source pixels; a higher userScale means a smaller region of the
    // source.
    val srcSize = (cropPx / totalScale).toInt()
    // Width and height are each capped by what remains from the origin, so createBitmap never
    // reads past the source's edge, and each is at least 1.
    val cropped = Bitmap.createBitmap(source, srcX, srcY,
        srcSize.coerceAtLeast(1).coerceAtMost(source.width  - srcX),
        srcSize.coerceAtLeast(1).coerceAtMost(source.height - srcY))
    // Every export is resized to 512x512, whatever size the crop region had.
    return Bitmap.createScaledBitmap(cropped, 512, 512, true)
}
