package com.zenritor.yolofit.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenritor.yolofit.ui.common.YoloTopBar

// Result handler for the image picker: decodes the chosen image and marks the photo as changed.
internal fun onImagePicked(
    context: Context,
    uri: Uri?,
    pickedBitmapState: MutableState<Bitmap?>,
    photoChangedState: MutableState<Boolean>
) {
    // A null uri means no image was chosen, so nothing changes and no message is shown.
    if (uri == null) {
        return
    }
    val bitmap = decodeBitmapFromUri(context, uri)
    // If decoding fails, the previous bitmap and the changed flag are left as they were.
    if (bitmap == null) {
        Toast.makeText(context, "Failed to read selected image.", Toast.LENGTH_SHORT).show()
        return
    }
    // The photo is marked as changed only after a successful decode.
    pickedBitmapState.value = bitmap
    photoChangedState.value = true
}

@Composable
fun ProfileTopBarSlot(showTopBar: Boolean, onBack: () -> Unit) {
    if (showTopBar) {
        YoloTopBar(title = "Personal Info", onBack = onBack)
    }
}

@Composable
fun ProfileActions(
    hideBottomBar: Boolean,
    values: PaddingValues,
    onCancel: () -> Unit,
    isDirty: Boolean,
    isSaving: Boolean,
    nameState: androidx.compose.runtime.MutableState<String>,
    detailState: androidx.compose.runtime.MutableState<String>,
    ageState: androidx.compose.runtime.MutableState<Int>,
    noteState: androidx.compose.runtime.MutableState<String>,
    onSave: (String, String, Int, String, android.graphics.Bitmap?) -> Unit,
    summaryState: androidx.compose.runtime.MutableState<String>
) {
    // When hideBottomBar is true, nothing is drawn here, so neither Cancel nor Save is shown.
    if (!hideBottomBar) {
        // The bottom padding from values is added on top of the 12dp inner vertical padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .padding(bottom = values.calculateBottomPadding()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = onCancel,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .background(Color(0xFFF2F2F7), RoundedCornerShape(24.dp))
            ) {
                androidx.compose.material3.Text("Cancel")
            }
            // Save is enabled only when the form is dirty and no save is running, so taps during a
            // save are ignored. It stores a "|"-joined summary: name " Ann ", detail "Desk", age
            // 30 and note "" give "Ann|Desk|30|". Only the name is trimmed, both in the summary
            // and in the value passed to onSave.
            Button(
                onClick = {
                    val summary = nameState.value.trim() + "|" + detailState.value + "|" + ageState.value + "|" + noteState.value
                    summaryState.value = summary
                    onSave(nameState.value.trim(), detailState.value, ageState.value, noteState.value, null)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                enabled = isDirty && !isSaving,
                shape = RoundedCornerShape(24.dp)
            ) {
                androidx.compose.material3.Text(if (isSaving) "Please Wait..." else "Save")
            }
        }
    }
}
