package com.zenritor.yolofit.ui.profile

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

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
            // Closes without writing, so any day picked in the calendar is discarded.
            TextButton(
                onClick = { showSheet.value = false },
                content = { Text(text = "Hủy") }
            )
            // Closes the sheet even when no day is selected, leaving dateText unchanged in that
            // case.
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
    LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE)
} catch (e: Exception) {
    LocalDate.of(2000, 1, 1)
}

/**
 * Inverse of utcMillisToIsoDate, so the picker opens on the stored day; an unparsable value starts
 * it at 2000-01-01 (946684800000).
 */
private fun isoDateToUtcMillis(value: String): Long {
    val localDate = parseBirthDate(value)
    return localDate.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
}

/**
 * Reads the millis in UTC because the date picker reports the chosen day as UTC midnight, so a
 * local zone could shift the day, e.g. 1709596800000 gives "2024-03-05".
 */
private fun utcMillisToIsoDate(value: Long): String {
    return Instant.ofEpochMilli(value)
        .atZone(ZoneOffset.UTC)
        .toLocalDate()
        .format(DateTimeFormatter.ISO_LOCAL_DATE)
}

@Composable
private fun AvatarSection(displayName: String, avatarBitmap: Bitmap?, isUploadingAvatar: Boolean, onPickImage: () -> Unit) {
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
            AvatarCircle(displayName = displayName, avatarBitmap = avatarBitmap, size = 88.dp)
            // Drawn after the avatar in the same centered Box, so the spinner sits on top of it
            // while uploading.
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
