/*
 * Shows one measurement's detail: it asks MeasurementViewModel for the record's items in the
 * chosen weight unit, turns them into grouped rows with detailGroups and a segment table with
 * segmentDisplayData, and draws both. Load state is kept locally: items null means still loading,
 * a set errorMessage means the last attempt failed, and Retry bumps reloadTick to run the load
 * again. Segment items are recognised only by their raw names, through segmentPartKeys and
 * segmentModeKey, so those strings must stay in step with the names the server sends.
 */
package com.zenritor.yolofit.ui.home

import android.widget.Toast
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenritor.yolofit.data.model.MeasurementDetailItem
import com.zenritor.yolofit.ui.common.YoloScreenScaffold

/**
 * One measurement's indices, grouped, with the five body segments below them. Delete asks first,
 * then removes the measurement and goes back.
 */
@Composable
fun MeasurementDetailScreen(
    measurementViewModel: MeasurementViewModel,
    measurementId: String,
    weightUnit: String,
    onBack: () -> Unit
) {
    // Read here, during composition, because the delete callback runs outside it and needs a
    // context for its Toast.
    val context = LocalContext.current
    // Keyed on the id and the unit, so opening another record or changing unit starts again from
    // null, the loading state, instead of showing the old items.
    var items by remember(measurementId, weightUnit) { mutableStateOf<List<MeasurementDetailItem>?>(null) }
    var errorMessage by remember(measurementId, weightUnit) { mutableStateOf<String?>(null) }
    // Only ever incremented; each increment is a new effect key, so Retry runs the load again with
    // the same id and unit.
    var reloadTick by remember { mutableStateOf(0) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Not keyed, so the chosen mode survives reloads; SegmentCard falls back when that mode has no
    // data.
    var segmentMode by remember { mutableStateOf(SegmentDisplayMode.FAT) }

    LaunchedEffect(measurementId, weightUnit, reloadTick) {
        // The result arrives through a callback: a success sets items and a failure sets
        // errorMessage. Retry clears the error before the next attempt, so the spinner shows
        // again.
        measurementViewModel.fetchMeasurementDetail(measurementId, weightUnit) { result ->
            result.onSuccess { items = it }
            result.onFailure { errorMessage = it.message ?: "Load failed" }
        }
    }

    // Both are recomputed only when items changes; while loading they are built from an empty list
    // and come out empty.
    val groups = remember(items) { detailGroups(items.orEmpty()) }
    val segments = remember(items) { segmentDisplayData(items.orEmpty()) }

    YoloScreenScaffold(
        title = "Measurement Details",
        onBack = onBack,
        actions = {
            IconButton(onClick = { showDeleteConfirm = true }) {
                Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color(0xFFFF3B30))
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color(0xFFF2F2F7))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // The checks run in order, error before loading before empty, so a failed load never
            // shows the spinner.
            val error = errorMessage
            if (error != null) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(error, color = Color(0xFFDD4E4E))
                    TextButton(onClick = {
                        errorMessage = null
                        reloadTick += 1
                    }) { Text("Retry") }
                }
            } else if (items == null) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(strokeWidth = 2.dp, color = Color(0xFF7B2CEB))
                }
            } else if (groups.isEmpty()) {
                // Also reached when every item is a segment value: those are not rows of their
                // own, so groups is empty and the segment card is not shown either.
                Text("No details for this measurement.", color = Color(0xFF8E8E93))
            } else {
                groups.forEach { group -> DetailGroupCard(group) }
                // The segment card shows only when some mode has at least one complete part, which
                // also keeps SegmentCard's fallback from reading an empty map.
                if (segments.isNotEmpty()) {
                    SegmentCard(segments, segmentMode) { segmentMode = it }
                }
            }
        }
    }

    if (showDeleteConfirm) {
        // The dialog closes before the delete finishes; success leaves the screen through onBack,
        // and failure stays here and shows a short Toast.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteConfirm = false
                        measurementViewModel.deleteMeasurement(measurementId) { result ->
                            result.onSuccess { onBack() }
                            result.onFailure {
                                Toast.makeText(context, it.message ?: "Delete failed", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF3B30),
                        contentColor = Color.White
                    )
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("Cancel") }
            },
            title = { Text("Delete Measurement") },
            text = { Text("Are you sure you want to delete this measurement? This cannot be undone.") }
        )
    }
}

/**
 * Dividers are inset by 16 dp and drawn only between rows, never after the last.
 */
@Composable
private fun DetailGroupCard(group: DetailGroupUi) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(group.title, fontWeight = FontWeight.SemiBold, color = Color(0xFF1A1A1A))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
        ) {
            group.items.forEachIndexed { index, item ->
                DetailItemRow(item)
                if (index < group.items.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        thickness = 0.8.dp,
                        color = Color(0xFFEDEDF2)
                    )
                }
            }
        }
    }
}

/**
 * A row opens on tap to show its explanation and its per-segment values.
 */
@Composable
private fun DetailItemRow(item: DetailItemUi) {
    // Keyed on item.id, so a row's expanded flag belongs to its item and is not carried over to a
    // different item at the same position.
    var expanded by remember(item.id) { mutableStateOf(false) }
    // A row with neither an explanation nor segment values cannot be tapped at all and gives no
    // tap feedback.
    val canExpand = item.explanation != null || item.secondaryItems.isNotEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = canExpand) { expanded = !expanded }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(modifier = Modifier.heightIn(min = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(item.name, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Text(valueWithUnit(item.valueText, item.unitText), color = Color(0xFF1A1A1A))
        }
        if (expanded) {
            item.explanation?.let { Text(it, color = Color(0xFF8E8E93), fontSize = 13.sp) }
            // Secondary items are the segment values that detailGroups attached to FatMass or
            // FatFreeMass, so only those rows list them.
            item.secondaryItems.forEach { sub ->
                Row {
                    Text(sub.name, color = Color(0xFF6E6E73), fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Text(valueWithUnit(sub.valueText, sub.unitText), color = Color(0xFF6E6E73), fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Shows one mode's segment table at a time, with one chip for each mode that has data.
 */
@Composable
private fun SegmentCard(
    segments: Map<SegmentDisplayMode, Map<SegmentPart, SegmentDisplayData>>,
    mode: SegmentDisplayMode,
    onModeChange: (SegmentDisplayMode) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Segmental Analysis", fontWeight = FontWeight.SemiBold, color = Color(0xFF1A1A1A))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The order of entries fixes the chip order, Fat before Muscle, and modes absent
                // from the map get no chip.
                SegmentDisplayMode.entries.filter { segments.containsKey(it) }.forEach { option ->
                    val shape = RoundedCornerShape(999.dp)
                    // The selected chip drops its border; together with its darker text, that is
                    // how it is marked.
                    TextButton(
                        onClick = { onModeChange(option) },
                        modifier = Modifier.border(width = if (option == mode) 0.dp else 1.dp, color = Color(0x33000000), shape = shape),
                        shape = shape
                    ) {
                        Text(
                            segmentModeKey(option),
                            color = if (option == mode) Color(0xFF1A1A1A) else Color(0xFF6E6E73)
                        )
                    }
                }
            }
            // The selected mode may have no data: with mode FAT but only muscle values, the muscle
            // table shows and no chip looks selected. first() cannot fail here, because the caller
            // passes only a non-empty map.
            val parts = segments[mode] ?: segments.values.first()
            // Rows follow SegmentPart order, and a part without both values is skipped.
            SegmentPart.entries.forEach { part ->
                val data = parts[part] ?: return@forEach
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(segmentPartLabel(part), fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    Text(data.weightText, color = Color(0xFF1A1A1A))
                    Spacer(Modifier.size(12.dp))
                    Text(data.ratioText, color = Color(0xFF8E8E93))
                }
            }
        }
    }
}

/**
 * "23.5" with "%" gives "23.5%", with "kg" gives "23.5 kg", and with a null or blank unit just
 * "23.5".
 */
private fun valueWithUnit(value: String, unit: String?): String =
    if (unit.isNullOrBlank()) value else if (unit == "%") "$value%" else "$value $unit"

/**
 * The server names a segment value "<Part><Fat|Muscle><Mass|Rate>", for example "LeftArmFatMass"
 * in kg or "TrunkMuscleRate" in percent.
 */
private val segmentPartKeys = mapOf(
    SegmentPart.LEFT_ARM to "LeftArm",
    SegmentPart.RIGHT_ARM to "RightArm",
    SegmentPart.LEFT_LEG to "LeftLeg",
    SegmentPart.RIGHT_LEG to "RightLeg",
    SegmentPart.TRUNK to "Trunk"
)

/**
 * These strings are both the chip labels and the middle part of the server names, so changing a
 * label here also changes which items are matched.
 */
private fun segmentModeKey(mode: SegmentDisplayMode): String = when (mode) {
    SegmentDisplayMode.FAT -> "Fat"
    SegmentDisplayMode.MUSCLE -> "Muscle"
}

/**
 * Display labels only; server names are matched through segmentPartKeys.
 */
private fun segmentPartLabel(part: SegmentPart): String = when (part) {
    SegmentPart.LEFT_ARM -> "Left Arm"
    SegmentPart.RIGHT_ARM -> "Right Arm"
    SegmentPart.LEFT_LEG -> "Left Leg"
    SegmentPart.RIGHT_LEG -> "Right Leg"
    SegmentPart.TRUNK -> "Trunk"
}

/** The mode a segment item belongs to, or null for a whole-body index. */
private fun segmentModeOf(rawName: String): SegmentDisplayMode? {
    // Strips the first part key that is a prefix: "LeftArmFatMass" leaves "FatMass" and gives FAT,
    // "FatMass" matches no part and gives null, and "TrunkFatIndex" leaves "FatIndex", which
    // matches no mode, so it also gives null.
    val rest = segmentPartKeys.values.firstOrNull { rawName.startsWith(it) }?.let { rawName.removePrefix(it) } ?: return null
    return SegmentDisplayMode.entries.firstOrNull { mode ->
        rest == segmentModeKey(mode) + "Mass" || rest == segmentModeKey(mode) + "Rate"
    }
}

/**
 * For each mode with values, each part's mass and ratio text. A part shows only when the server
 * gave both.
 */
private fun segmentDisplayData(
    items: List<MeasurementDetailItem>
): Map<SegmentDisplayMode, Map<SegmentPart, SegmentDisplayData>> {
    // associateBy keeps the last item when a raw name repeats.
    val byName = items.associateBy { it.rawName }
    // filterValues at the end removes modes with no complete part, so every map SegmentCard
    // receives is non-empty and every chip it draws has data.
    return SegmentDisplayMode.entries.associateWith { mode ->
        segmentPartKeys.mapNotNull { (part, key) ->
            val mass = byName[key + segmentModeKey(mode) + "Mass"] ?: return@mapNotNull null
            val rate = byName[key + segmentModeKey(mode) + "Rate"] ?: return@mapNotNull null
            part to SegmentDisplayData(
                weightText = valueWithUnit(mass.valueText, mass.unitText),
                ratioText = valueWithUnit(rate.valueText, rate.unitText)
            )
        }.toMap()
    }.filterValues { it.isNotEmpty() }
}

/**
 * The whole-body index a mode's segment values break down: the segments' fat masses share out
 * the fat mass, their muscle (lean) masses the fat-free mass.
 */
private fun segmentParentName(mode: SegmentDisplayMode): String = when (mode) {
    SegmentDisplayMode.FAT -> "FatMass"
    SegmentDisplayMode.MUSCLE -> "FatFreeMass"
}

/**
 * The key indices (weight, BMI, body fat, body type, BMR) come first under "Overview", the others
 * follow in the server's order. Segment values are not rows of their own: they are the secondary items of the
 * whole-body row of their mode.
 */
private fun detailGroups(items: List<MeasurementDetailItem>): List<DetailGroupUi> {
    // Every segment value, whether paired or not, is taken out of the plain rows here.
    val segmentItems = items.filter { segmentModeOf(it.rawName) != null }
    val rows = (items - segmentItems.toSet()).map { item ->
        val mode = SegmentDisplayMode.entries.firstOrNull { item.rawName == segmentParentName(it) }
        // When mode is null the filter rejects everything, so ordinary rows get an empty list. A
        // segment value without its pair still appears among the secondary items even though the
        // card skips it.
        DetailItemUi(
            id = item.id,
            rawName = item.rawName,
            name = item.name,
            valueText = item.valueText,
            unitText = item.unitText,
            explanation = item.explanation,
            numberValue = item.numberValue,
            secondaryItems = segmentItems
                .filter { mode != null && segmentModeOf(it.rawName) == mode }
                .map { DetailSubItemUi(it.id, it.rawName, it.name, it.valueText, it.unitText) }
        )
    }
    // Overview order follows overviewNames, not the server: if the server sends BMR before
    // WeightKg, Overview still lists WeightKg first, and names the server did not send are
    // skipped.
    val overview = overviewNames.mapNotNull { name -> rows.firstOrNull { it.rawName == name } }
    // Every other row keeps the server's order.
    val others = rows - overview.toSet()
    // Empty groups are dropped, so a record with none of the overview names shows only Body
    // Composition.
    return listOf(
        DetailGroupUi("Overview", overview),
        DetailGroupUi("Body Composition", others)
    ).filter { it.items.isNotEmpty() }
}

/**
 * Raw server names in display order; each must equal rawName exactly.
 */
private val overviewNames = listOf("WeightKg", "BMI", "BodyFatRate", "BodyType", "BMR")
