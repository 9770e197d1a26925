/*
 * Draws the home page as one vertically scrolling column that only reads MeasurementUiState and
 * reports taps through its callbacks; it keeps no state beyond the scroll position. The latest
 * record and each history row go through the shared weightText and bodyFatText helpers, so both
 * show weight in the converted unit and body fat in the same format. HistoryRow makes each row
 * tappable and passes the record id back through onOpenMeasurement.
 */
package com.zenritor.yolofit.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenritor.yolofit.data.model.MeasurementModel
import com.zenritor.yolofit.ui.settings.GroupDivider
import com.zenritor.yolofit.ui.theme.yoloPrimaryButtonColors
import com.zenritor.yolofit.util.UnitConversion
import com.zenritor.yolofit.util.WeightUnit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The home page: a greeting, the latest measurement with its AI insight, the ways to measure and
 * the history, newest first. Weights are shown in the profile's unit.
 */
@Composable
fun HomeScreen(
    userName: String,
    state: MeasurementUiState,
    weightUnit: String,
    onMeasure: () -> Unit,
    onOpenMeasurement: (String) -> Unit,
    onOpenTrends: () -> Unit,
    onOpenDevices: () -> Unit,
    onOpenProfile: () -> Unit
) {
    // Converted once here and passed to every row, so the whole page shows a single unit.
    val unit = WeightUnit.fromString(weightUnit)
    val latest = state.latest

    // Modifier order matters: the background comes first so it also covers the system bar areas,
    // systemBarsPadding then keeps content clear of them, and the inner padding comes after the
    // scroll so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF2F2F7))
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Hi, $userName",
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF1A1A1A)
            )
            // The weight(1f) spacer pushes the profile button to the far end of the row.
            Spacer(Modifier.weight(1f))
            // The icon-only button gets its accessible label from contentDescription.
            IconButton(onClick = onOpenProfile) {
                Icon(Icons.Default.Person, contentDescription = "Me", tint = Color(0xFF7B2CEB))
            }
        }

        // Tapping the card opens the latest record's detail; with no record it only says so.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(16.dp))
                .clickable(enabled = latest != null) { latest?.let { onOpenMeasurement(it.id) } }
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Latest", color = Color(0xFF8E8E93))
            // With no record, isLoading tells a load still in progress apart from a history that
            // is really empty.
            if (latest == null) {
                Text(if (state.isLoading) "Loading..." else "No measurements yet")
            } else {
                Text(
                    weightText(latest, unit),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF1A1A1A)
                )
                // Same text as in the history rows: 23.456 shows as 23.5%, with one decimal and a
                // point as separator.
                Text("Body Fat ${bodyFatText(latest)}", color = Color(0xFF1A1A1A))
                // A blank or missing insight hides the whole row, icon included.
                latest.aiInsightEn?.takeIf { it.isNotBlank() }?.let { insight ->
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(
                            Icons.Default.AutoAwesome,
                            contentDescription = null,
                            tint = Color(0xFF7B2CEB),
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.size(8.dp))
                        Text(insight, color = Color(0xFF1A1A1A))
                    }
                }
            }
        }

        // An error shows below the latest card and hides neither the card nor the history.
        state.errorMessage?.let { Text(it, color = Color(0xFFDD4E4E)) }

        Button(
            onClick = onMeasure,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = yoloPrimaryButtonColors()
        ) {
            Text("Measure")
        }
        // Both buttons take weight(1f), so they split the row evenly whatever the length of their
        // labels.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(
                onClick = onOpenTrends,
                modifier = Modifier
                    .weight(1f)
                    .background(Color.White, RoundedCornerShape(24.dp))
            ) {
                Text("Trends")
            }
            TextButton(
                onClick = onOpenDevices,
                modifier = Modifier
                    .weight(1f)
                    .background(Color.White, RoundedCornerShape(24.dp))
            ) {
                Text("Devices")
            }
        }

        Text("History", color = Color(0xFF8E8E93))
        // With an empty history the heading stays but no card is drawn.
        if (state.history.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(16.dp))
            ) {
                // Each row captures its own record, so a tap opens that record's id.
                state.history.forEachIndexed { index, record ->
                    HistoryRow(record, unit) { onOpenMeasurement(record.id) }
                    // Dividers go only between rows: three records give dividers after indexes 0
                    // and 1 and none after the last.
                    if (index < state.history.lastIndex) {
                        GroupDivider()
                    }
                }
            }
        }
    }
}

/**
 * The whole row, padding included, is the tap target, because clickable comes before padding.
 */
@Composable
private fun HistoryRow(record: MeasurementModel, unit: WeightUnit, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(weightText(record, unit), color = Color(0xFF1A1A1A))
            // The pattern uses a 24-hour clock and Locale.US digits; SimpleDateFormat applies the
            // device's default time zone, and Date reads measuredAtMs as milliseconds since the
            // epoch.
            Text(
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(record.measuredAtMs)),
                color = Color(0xFF8E8E93)
            )
        }
        Spacer(Modifier.weight(1f))
        Text(bodyFatText(record), color = Color(0xFF8E8E93))
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color(0xFF8E8E93))
    }
}

/**
 * Joins UnitConversion's number and unit label with a space; both calls get the same unit, so the
 * number and the label always match.
 */
private fun weightText(record: MeasurementModel, unit: WeightUnit): String =
    "${UnitConversion.weightText(record.weightKg, unit)} ${UnitConversion.weightUnitLabel(unit)}"

// A record without a body-fat value shows "--".
private fun bodyFatText(record: MeasurementModel): String =
    record.bodyFatPercentage?.let { "%.1f%%".format(Locale.US, it) } ?: "--"
