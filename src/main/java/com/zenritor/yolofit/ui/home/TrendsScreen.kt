package com.zenritor.yolofit.ui.home

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenritor.yolofit.data.model.MeasurementModel
import com.zenritor.yolofit.ui.common.YoloScreenScaffold
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * Shows a trend chart of one metric from the measurement history over a chosen time window, plus
 * an insight text; chip taps and the range sheet only change local state, and the chart data and
 * insight are rebuilt from that state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrendsScreen(
    history: List<MeasurementModel>,
    weightUnit: String,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onAction: (() -> Unit)? = null,
    onBack: () -> Unit
) {
    // Metric, range and sheet visibility are held with remember, so they keep their values across
    // recompositions but go back to weight and two weeks once this composable leaves the
    // composition.
    var metric by remember { mutableStateOf(TrendMetric.WEIGHT) }
    var range by remember { mutableStateOf(TrendRange.TWO_WEEK) }
    var showSheet by remember { mutableStateOf(false) }
    // The series is rebuilt only when one of the four keys changes, so drawing the chart on
    // recomposition does not repeat the filtering and bucketing in buildSeries.
    val series = remember(history, metric, range, weightUnit) { TrendChartSupport.buildSeries(history, metric, range, weightUnit) }
    // Keyed on the series object itself, so every rebuilt series also produces a fresh insight,
    // even if its points are unchanged.
    val insight = remember(metric, series, weightUnit) { TrendChartSupport.generateInsight(metric, series.points, weightUnit) }
    YoloScreenScaffold(
        title = {
            TextButton(onClick = { showSheet = true }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title is the date window of the selected range, ending today; tapping
                    // anywhere on it opens the range sheet below.
                    Text(dateRangeTitle(range), color = Color(0xFF1A1A1A), fontWeight = FontWeight.SemiBold)
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = Color(0xFF8E8E93))
                }
            }
        },
        onBack = onBack
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color(0xFFF2F2F7))
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF7F7FA))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each chip sets the metric directly; the series and insight then update through
                // their remember keys.
                item {
                    TrendMetricChip(
                        label = TrendMetric.WEIGHT.label,
                        selected = metric == TrendMetric.WEIGHT
                    ) { metric = TrendMetric.WEIGHT }
                }
                item {
                    TrendMetricChip(
                        label = TrendMetric.BODY_FAT.label,
                        selected = metric == TrendMetric.BODY_FAT
                    ) { metric = TrendMetric.BODY_FAT }
                }
            }

            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 16.dp)
                    .fillMaxWidth()
                    .aspectRatio(3f / 4f)
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The spinner shows only when nothing has been loaded yet; if history already has
                // entries during a reload, the chart stays on screen. An error message comes
                // before both empty states, so a failed load never reads as "no data".
                if (isLoading && history.isEmpty()) {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        CircularProgressIndicator(strokeWidth = 2.dp, color = Color(0xFF7B2CEB))
                        Text("Loading trend data...", color = Color(0xFF8E8E93))
                    }
                } else if (!errorMessage.isNullOrBlank()) {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // isNullOrBlank lets the compiler treat errorMessage as non-null here.
                        Text(errorMessage, color = Color(0xFFDD4E4E))
                        // The Retry button appears only when the caller passes an action.
                        onAction?.let { TextButton(onClick = it) { Text("Retry") } }
                    }
                } else if (history.isEmpty()) {
                    Text(
                        "No measurements yet. Start measuring to build trends.",
                        color = Color(0xFF8E8E93),
                        modifier = Modifier.align(Alignment.Center)
                    )
                } else if (series.points.size < 2) {
                    // A line needs at least two points, so a window with a single measurement
                    // shows this message instead of a lone dot.
                    Text(
                        "No data in this period",
                        color = Color(0xFF8E8E93),
                        modifier = Modifier.align(Alignment.Center)
                    )
                } else {
                    // Layout in raw pixels: 34 on the left leaves room for the value labels, and
                    // 32 at the bottom leaves room for the date labels. The plot area runs from
                    // axisLeft to axisRight and from axisTop to axisBottom.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val axisLeft = 34f
                        val axisTop = 12f
                        val axisBottom = size.height - 32f
                        // This is the right edge of the plot, 12px in from the canvas edge.
                        val axisRight = size.width - 12f
                        val chartHeight = axisBottom - axisTop
                        val minVal = series.min.toFloat()
                        val maxVal = series.max.toFloat()
                        // Vertical headroom above and below the data range
                        val pad = maxOf(0.1f, (maxVal - minVal).coerceAtLeast(0.0001f) * 0.12f)
                        // Worked example: a min of 70 and a max of 72 give a span of 2, so pad is
                        // max(0.1, 0.24) = 0.24 and the axis runs 69.76 to 72.24. If every value
                        // is 70, the span is raised to 0.0001 and pad falls back to 0.1, giving
                        // 69.9 to 70.1, so a flat line sits mid-chart and the span below is never
                        // zero.
                        val chartMin = minVal - pad
                        val chartMax = maxVal + pad
                        val chartSpan = (chartMax - chartMin).coerceAtLeast(0.0001f)
                        // Day indexes 0 through range.days map evenly onto the plot width. For a
                        // 600px canvas, axisRight is 588, so the width is 554, and with range.days
                        // of 14 each day is about 39.6px apart. max(1, …) keeps a zero-day range
                        // from dividing by zero.
                        val stepX = (axisRight - axisLeft) / max(1, range.days)

                        // Dashed grid lines with value labels on the left
                        for (i in 0..3) {
                            // i from 0 to 3 draws four lines, at the top, one third, two thirds
                            // and the bottom of the plot area.
                            val y = axisTop + (chartHeight * i / 3f)
                            drawLine(
                                color = Color(0x22000000),
                                start = Offset(axisLeft, y),
                                end = Offset(axisRight, y),
                                strokeWidth = 1f,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
                            )
                            drawContext.canvas.nativeCanvas.apply {
                                // Labels run from chartMax at the top to chartMin at the bottom.
                                // With the 69.76–72.24 example (span 2.48), they read 72.2, 71.4,
                                // 70.6 and 69.8. They are right-aligned at x 26, just left of
                                // axisLeft, and the baseline sits 8px below the line so the text
                                // lines up with it.
                                drawText(
                                    String.format(Locale.US, "%.1f", chartMax - (chartSpan * i / 3f)),
                                    26f,
                                    y + 8f,
                                    Paint().apply {
                                        color = android.graphics.Color.parseColor("#8E8E93")
                                        textSize = 22f
                                        textAlign = Paint.Align.RIGHT
                                    }
                                )
                            }
                        }

                        val actual = Path()
                        val projected = Path()
                        // Virtual points join the solid line so it passes through them, but they
                        // get no marker dot; only ACTUAL points are marked further down.
                        val actualPoints = series.points.filter { it.type == TrendPointType.ACTUAL || it.type == TrendPointType.VIRTUAL }
                        val projectedPoints = series.points.filter { it.type == TrendPointType.PROJECTED }

                        actualPoints.forEachIndexed { index, point ->
                            val x = axisLeft + (point.dayIndex * stepX).toFloat()
                            // The value is scaled into the plot area: chartMin lands on axisBottom
                            // and chartMax on axisTop. The first point starts the path and the
                            // rest extend it in list order, so the points must already be sorted
                            // by dayIndex.
                            val y = axisBottom - ((point.value.toFloat() - chartMin) / chartSpan) * chartHeight
                            if (index == 0) actual.moveTo(x, y) else actual.lineTo(x, y)
                        }
                        // Projection continues from the last actual point
                        if (projectedPoints.isNotEmpty() && actualPoints.isNotEmpty()) {
                            // The dashed projection starts at the last solid point, so the two
                            // paths meet with no gap; without this moveTo, the first lineTo would
                            // start from the path origin.
                            val last = actualPoints.last()
                            projected.moveTo(
                                (last.dayIndex * stepX).toFloat() + axisLeft,
                                axisBottom - ((last.value.toFloat() - chartMin) / chartSpan) * chartHeight
                            )
                            projectedPoints.forEach { point ->
                                projected.lineTo(
                                    axisLeft + (point.dayIndex * stepX).toFloat(),
                                    axisBottom - ((point.value.toFloat() - chartMin) / chartSpan) * chartHeight
                                )
                            }
                        }

                        // Gradient area under the actual line
                        if (actualPoints.isNotEmpty()) {
                            // The area is the solid line closed down to the baseline: it drops
                            // from the last point to axisBottom, runs back along the bottom to the
                            // first point's x, then closes.
                            val fill = Path().apply {
                                addPath(actual)
                                lineTo(axisLeft + (actualPoints.last().dayIndex * stepX).toFloat(), axisBottom)
                                lineTo(axisLeft + (actualPoints.first().dayIndex * stepX).toFloat(), axisBottom)
                                close()
                            }
                            // The gradient fades from about 25% opacity at the top of the plot to
                            // about 3% at the bottom. It is drawn before the line strokes so the
                            // line stays on top of it.
                            drawPath(
                                path = fill,
                                brush = Brush.verticalGradient(
                                    colors = listOf(Color(0x407B2CEB), Color(0x087B2CEB)),
                                    startY = axisTop,
                                    endY = axisBottom
                                )
                            )
                        }

                        // Round caps also round the corners where line segments join at each
                        // point.
                        drawPath(actual, color = Color(0xFF7B2CEB), style = Stroke(width = 7f, cap = StrokeCap.Round))
                        if (projectedPoints.isNotEmpty()) {
                            // The projection uses the same colour and width at half opacity, with
                            // 15px dashes and 15px gaps, so it reads as an extension of the actual
                            // line.
                            drawPath(
                                path = projected,
                                color = Color(0xFF7B2CEB).copy(alpha = 0.5f),
                                style = Stroke(
                                    width = 7f,
                                    cap = StrokeCap.Round,
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(15f, 15f), 0f)
                                )
                            )
                        }

                        // Each label pair gives an index on the same day scale as the points and
                        // the text to centre under that x, 28px below the plot area.
                        series.labels.forEach { (index, label) ->
                            val x = axisLeft + index * stepX
                            drawContext.canvas.nativeCanvas.drawText(
                                label,
                                x,
                                axisBottom + 28f,
                                Paint().apply {
                                    color = android.graphics.Color.parseColor("#8E8E93")
                                    textSize = 24f
                                    textAlign = Paint.Align.CENTER
                                }
                            )
                        }

                        // Markers are drawn last so they sit above both lines. A white 6px dot
                        // over a 10px purple dot leaves a 4px ring.
                        series.points.filter { it.type == TrendPointType.ACTUAL }.forEach { point ->
                            val x = axisLeft + (point.dayIndex * stepX).toFloat()
                            val y = axisBottom - ((point.value.toFloat() - chartMin) / chartSpan) * chartHeight
                            drawCircle(color = Color(0xFF7B2CEB), radius = 10f, center = Offset(x, y))
                            drawCircle(color = Color.White, radius = 6f, center = Offset(x, y))
                        }
                    }
                }
            }

            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(Icons.Default.AutoAwesome, contentDescription = null, tint = Color(0xFF7B2CEB))
                    Text("AI Insight", fontWeight = FontWeight.SemiBold)
                }
                // The insight turns grey while an error is showing, because it is then based on
                // whatever series could still be built.
                Text(
                    insight,
                    color = if (!errorMessage.isNullOrBlank()) Color(0xFF8E8E93) else Color(0xFF5A43D6),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp
                )
            }
            Spacer(modifier = Modifier.height(32.dp))
        }
    }

    // The sheet lives outside the scaffold. Dismissing it only hides it and leaves the range as it
    // was.
    if (showSheet) {
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            containerColor = Color(0xFFF2F2F7)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A small rounded bar drawn as the sheet's grab handle.
                    Box(
                        modifier = Modifier
                            .size(width = 36.dp, height = 5.dp)
                            .background(Color(0xFFB9B9BE), RoundedCornerShape(999.dp))
                    )
                }

                Text("Select Time Range", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
                HorizontalDivider()

                // One row for each TrendRange value, in declaration order. Choosing a row sets the
                // range and closes the sheet in the same click, so the title and chart update as
                // the sheet goes away.
                TrendRange.entries.forEachIndexed { index, item ->
                    TextButton(
                        onClick = {
                            range = item
                            showSheet = false
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Text(item.label, color = Color(0xFF1A1A1A), modifier = Modifier.weight(1f))
                            // A check mark marks the range that is currently selected.
                            if (item == range) {
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = null,
                                    tint = Color(0xFF7B2CEB)
                                )
                            }
                        }
                    }
                    // Dividers go only between rows, with none after the last entry.
                    if (index < TrendRange.entries.lastIndex) HorizontalDivider(modifier = Modifier.padding(start = 20.dp))
                }
            }
        }
    }
}

@Composable
private fun TrendMetricChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A 999dp corner radius is larger than any chip's height, so the shape is always a full pill.
    val shape = RoundedCornerShape(999.dp)
    // A selected chip has no border and darker text; an unselected chip gets a faint 1dp outline
    // and grey text.
    TextButton(
        onClick = onClick,
        modifier = Modifier.border(width = if (selected) 0.dp else 1.dp, color = Color(0x33000000), shape = shape),
        shape = shape
    ) {
        Text(
            label,
            color = if (selected) Color(0xFF1A1A1A) else Color(0xFF6E6E73)
        )
    }
}

/**
 * The window ends at now and starts range.days calendar days earlier, the same span that stepX
 * spreads across the chart's x axis.
 */
private fun dateRangeTitle(range: TrendRange, now: Date = Date()): String {
    val end = Calendar.getInstance().apply { time = now }
    // The clone leaves end unchanged; without it, add would move both dates. Going by DAY_OF_YEAR
    // lets Calendar roll back across month and year boundaries.
    val start = (end.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -range.days) }
    // The "yyyy.M.d" pattern prints the year in full and month and day without leading zeros.
    // Locale.US keeps the digits the same whatever the device language.
    val f = SimpleDateFormat("yyyy.M.d", Locale.US)
    return "${f.format(start.time)} – ${f.format(end.time)}"
}
