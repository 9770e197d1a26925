package com.zenritor.yolofit.ui.profile

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private fun launchImagePicker(launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>) {
    launcher.launch("image/*")
}

private fun onNameChanged(nameState: MutableState<String>, value: String) {
    setName(nameState, value)
}

private fun onSaveClick(
    onSave: (String, String, Int, String, (Boolean) -> Unit) -> Unit,
    isEditingState: MutableState<Boolean>,
    nameState: MutableState<String>,
    firstInfoState: MutableState<String>,
    genderState: MutableState<Int>,
    thirdInfoState: MutableState<String>,
    originalSnapshotState: MutableState<String>,
    context: android.content.Context
) {
    // The first click only enters edit mode. The second click saves and leaves edit mode, so the
    // same button does both.
    if (!isEditing(isEditingState)) {
        // enter edit mode
        setEditing(isEditingState, true)
    } else {
        // A blank name skips the snapshot and the save with no message, but edit mode still ends
        // below.
        if (readName(nameState).isNotBlank()) {
            // snapshot before save
            setSnapshot(
                originalSnapshotState,
                "${readName(nameState).trim()}|${readFirstInfo(firstInfoState)}|${readGender(genderState)}|${readThirdInfo(thirdInfoState)}"
            )
            onSave(
                readName(nameState).trim(),
                readFirstInfo(firstInfoState),
                readGender(genderState),
                readThirdInfo(thirdInfoState)
            ) { ok ->
                Toast.makeText(context, if (ok) "Saved" else "Save failed", Toast.LENGTH_SHORT).show()
            }
        }
        // This runs whether or not a save was started. The Toast from onSave may appear after edit
        // mode has already closed.
        setEditing(isEditingState, false)
    }
}

@Composable
private fun SaveEditIcon(editing: MutableState<Boolean>) {
    Icon(
        imageVector = if (isEditing(editing)) Icons.Default.CheckCircle else Icons.Default.Edit,
        contentDescription = if (isEditing(editing)) "Save" else "Edit",
        tint = Color(0xFF7B2CEB)
    )
}

private fun openPhotoSheet(showPhotoSheet: MutableState<Boolean>) {
    setPhotoSheetVisible(showPhotoSheet, true)
}

private fun openGenderSheet(showGenderSheet: MutableState<Boolean>) {
    setGenderSheetVisible(showGenderSheet, true)
}

internal fun openHeightSheet(showHeightSheet: MutableState<Boolean>) {
    setHeightSheetVisible(showHeightSheet, true)
}

private fun onCropCancel(isCropping: MutableState<Boolean>, pickedBitmap: MutableState<Bitmap?>) {
    setCropping(isCropping, false)
    setPickedBitmap(pickedBitmap, null)
}

private fun onCropped(
    context: android.content.Context,
    onSaveAvatar: (ByteArray, (Result<String>) -> Unit) -> Unit,
    isCropping: MutableState<Boolean>,
    pickedBitmap: MutableState<Bitmap?>,
    avatarBitmap: MutableState<Bitmap?>,
    isSaving: MutableState<Boolean>,
    croppedBitmap: Bitmap
) {
    // An empty byte array is treated as an encoding failure. The avatar stays as it was, and the
    // crop state is cleared.
    val imageBytes = bitmapToJpeg(croppedBitmap)
    if (imageBytes.isEmpty()) {
        Toast.makeText(context, "Failed to process selected image.", Toast.LENGTH_SHORT).show()
        setCropping(isCropping, false)
        setPickedBitmap(pickedBitmap, null)
        return
    }
    // The cropped image is shown before the upload finishes. The callback below never reverts it
    // if the upload fails.
    setAvatarBitmap(avatarBitmap, croppedBitmap)
    setCropping(isCropping, false)
    setPickedBitmap(pickedBitmap, null)

    // isSaving stays true until onSaveAvatar calls back. If the callback never runs, the flag is
    // never cleared.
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

@Composable
private fun GenderSheetContent(showGenderSheet: MutableState<Boolean>, genderIndex: MutableState<Int>) {
    // Bottom sheet content
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Select Gender")
        // Male is stored as 1 and Female as 0, so saved gender values depend on this mapping.
        listOf("Male" to 1, "Female" to 0).forEach { (label, value) ->
            TextButton(
                onClick = {
                    setGenderSheetVisible(showGenderSheet, false)
                    setGender(genderIndex, value)
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(label) }
        }
    }
}

private fun onGenderSheetDismiss(showGenderSheet: MutableState<Boolean>) {
    setGenderSheetVisible(showGenderSheet, false)
}

private fun onHeightSheetDismiss(showHeightSheet: MutableState<Boolean>) {
    setHeightSheetVisible(showHeightSheet, false)
}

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
        LazyColumn(modifier = Modifier.fillMaxWidth().height(360.dp)) {
            // The range is inclusive, giving 101 rows from 120 to 220 cm.
            val heights = (120..220).toList()
            items(heights.size) { idx -> heightItem(heights, idx, showHeightSheet, value) }
        }
    }
}

@Composable
internal fun heightItem(
    heights: List<Int>,
    idx: Int,
    showHeightSheet: MutableState<Boolean>,
    value: MutableState<Int>
) {
    // idx must be within 0 until heights.size. items() above only passes indices in that range.
    val h = heights[idx]
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "$h cm",
            modifier = Modifier.weight(1f)
        )
        // A stored height outside 120..220 marks no row as "Selected".
        val isSelected = value.value == h
        TextButton(onClick = {
            setHeight(value, h)
            setHeightSheetVisible(showHeightSheet, false)
        }) { Text(if (isSelected) "Selected" else "Select") }
    }
    HorizontalDivider()
}
