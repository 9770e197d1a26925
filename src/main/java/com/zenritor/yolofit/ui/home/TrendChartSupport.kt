/*
 * Turns a measurement history into the points, value bounds and date labels of a trend chart, and
 * into a one-sentence summary of that chart. buildSeries fixes a period that ends today and gives
 * each measurement a day index on it. It keeps the latest value per day, then adds an interpolated
 * start point and a least-squares end point where the data allows. generateInsight reads those
 * points back and relies on buildSeries putting the VIRTUAL point first and the PROJECTED one
 * last. Everything runs in the device's default time zone, and no state is kept between calls.
 */
package com.zenritor.yolofit.ui.home

import com.zenritor.yolofit.data.model.MeasurementModel
import com.zenritor.yolofit.util.UnitConversion
import com.zenritor.yolofit.util.WeightUnit
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * The chips of the trends screen, in the order they are shown.
 */
enum class TrendMetric(val label: String) {
    WEIGHT("Weight"),
    BODY_FAT("Body Fat")
}

/**
 * The periods of the time-range sheet, listed in this declaration order. days is the length of
 * the chart's x axis.
 */
enum class TrendRange(val label: String, val days: Int) {
    ONE_WEEK("1 Week", 7),
    TWO_WEEK("2 Weeks", 14),
    ONE_MONTH("1 Month", 30),
    THREE_MONTH("3 Months", 90),
    SIX_MONTH("6 Months", 180),
    ONE_YEAR("1 Year", 365)
}

/**
 * ACTUAL is a measured day and gets a marker. VIRTUAL is the line's value where the period starts,
 * interpolated from the last measurement before it, and joins the solid line without a marker.
 * PROJECTED continues the line dashed from the last actual point to the end of the period.
 */
enum class TrendPointType {
    ACTUAL,
    VIRTUAL,
    PROJECTED
}

/**
 * dayIndex counts days from the start of the period (0) to today (range.days). value is in the
 * profile's weight unit for WEIGHT and in percent for BODY_FAT.
 */
data class TrendPoint(
    val dayIndex: Int,
    val value: Double,
    val type: TrendPointType
)

/**
 * min and max span every point, projected and virtual ones included. labels pair a day index with
 * its date text for the x axis.
 */
data class TrendSeries(
    val points: List<TrendPoint>,
    val min: Double,
    val max: Double,
    val labels: List<Pair<Int, String>>
)

object TrendChartSupport {
    /**
     * A nominal day; a day that crosses a daylight-saving change is an hour longer or shorter, and
     * dayIndexOf absorbs that by rounding.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000
    /**
     * The number of intervals between x-axis labels, so five labels are made: for ONE_MONTH,
     * integer division gives days 0, 7, 15, 22 and 30.
     */
    private const val LABEL_COUNT = 4

    /**
     * One ACTUAL point per measured day in the period, the day's latest measurement. Measurements
     * outside the period, or without a body-fat value for BODY_FAT, are left out.
     */
    fun buildSeries(
        history: List<MeasurementModel>,
        metric: TrendMetric,
        range: TrendRange,
        weightUnit: String
    ): TrendSeries {
        val periodStart = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Today's local midnight moved back range.days days, so today gets index range.days
            // and a ONE_WEEK period spans eight calendar days, 0 through 7.
            add(Calendar.DAY_OF_YEAR, -range.days)
        }
        val unit = WeightUnit.fromString(weightUnit)
        // Each measurement with a value for the metric, keyed by its day on the period's scale.
        // Days before the period are negative.
        val valued = history.mapNotNull { model ->
            val value = when (metric) {
                // Weights are converted before any interpolation or fit, so every derived point is
                // already in the display unit.
                TrendMetric.WEIGHT -> UnitConversion.weightValue(model.weightKg, unit)
                // A measurement without body fat is dropped here, so it is neither plotted nor
                // used as the earlier point for interpolation.
                TrendMetric.BODY_FAT -> model.bodyFatPercentage ?: return@mapNotNull null
            }
            // The timestamp is kept so the latest measurement wins, both within a day and among
            // those before the period.
            Triple(dayIndexOf(model.measuredAtMs, periodStart), model.measuredAtMs, value)
        }
        // Days after today, with indexes above range.days, are dropped along with earlier ones.
        // Grouping by day makes each day index unique, which the slope below relies on.
        val actual = valued
            .filter { it.first in 0..range.days }
            .groupBy { it.first }
            .map { (day, entries) -> TrendPoint(day, entries.maxBy { it.second }.third, TrendPointType.ACTUAL) }
            .sortedBy { it.dayIndex }

        val points = mutableListOf<TrendPoint>()
        // The latest measurement before the period, chosen by timestamp whatever day it fell on.
        val before = valued.filter { it.first < 0 }.maxByOrNull { it.second }
        val first = actual.firstOrNull()
        // No virtual point is added when the period has no measurement or when one already sits on
        // day 0.
        if (before != null && first != null && first.dayIndex > 0) {
            // The line crosses the start of the period between the last earlier measurement and
            // the first one inside it.
            val fraction = -before.first.toDouble() / (first.dayIndex - before.first)
            // Worked example: 80 on day -3 and 78 on day 2 give fraction 3 / 5 = 0.6 and a start
            // value of 80 - 2 × 0.6 = 78.8.
            points += TrendPoint(0, before.third + (first.value - before.third) * fraction, TrendPointType.VIRTUAL)
        }
        points += actual
        val last = actual.lastOrNull()
        // The fit needs two points, and a measurement taken today leaves nothing to project. The
        // virtual point is not part of the fit. Because day indexes are unique, the denominator
        // below is never zero.
        if (actual.size >= 2 && last != null && last.dayIndex < range.days) {
            // Least-squares slope of the actual points, carried on to today.
            val meanX = actual.map { it.dayIndex.toDouble() }.average()
            val meanY = actual.map { it.value }.average()
            val slope = actual.sumOf { (it.dayIndex - meanX) * (it.value - meanY) } /
                actual.sumOf { (it.dayIndex - meanX) * (it.dayIndex - meanX) }
            // Worked example: days 0, 10 and 20 with 80, 79 and 78 give slope -20 / 200 = -0.1;
            // for ONE_MONTH the end value is 78 - 0.1 × 10 = 77.0. A steep fall stops at zero.
            val projected = (last.value + slope * (range.days - last.dayIndex)).coerceAtLeast(0.0)
            points += TrendPoint(range.days, projected, TrendPointType.PROJECTED)
        }

        val labelFormat = SimpleDateFormat("M/d", Locale.US)
        val labels = (0..LABEL_COUNT).map { it * range.days / LABEL_COUNT }.distinct().map { day ->
            val date = (periodStart.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, day) }
            day to labelFormat.format(date.time)
        }
        // With no points, both bounds fall back to 0.0.
        return TrendSeries(
            points = points,
            min = points.minOfOrNull { it.value } ?: 0.0,
            max = points.maxOfOrNull { it.value } ?: 0.0,
            labels = labels
        )
    }

    /**
     * Compares the line's value at its start (the virtual point when there is one) with the last
     * actual point. Fewer than two points on the line give a plain sentence.
     */
    fun generateInsight(metric: TrendMetric, points: List<TrendPoint>, weightUnit: String): String {
        // The dashed projection is left out, so the summary reports only measured change.
        val line = points.filter { it.type != TrendPointType.PROJECTED }
        val last = line.lastOrNull { it.type == TrendPointType.ACTUAL }
        // A VIRTUAL point plus one ACTUAL point counts as two, so a single measurement in the
        // period still gets a sentence when an earlier one exists.
        if (line.size < 2 || last == null) {
            return "Not enough measurements in this period to show a trend. Keep measuring to see your progress."
        }
        // This is the VIRTUAL point when present, since buildSeries puts it first; otherwise it is
        // the earliest ACTUAL point.
        val start = line.first()
        val unitText = when (metric) {
            TrendMetric.WEIGHT -> UnitConversion.weightUnitLabel(WeightUnit.fromString(weightUnit))
            TrendMetric.BODY_FAT -> "%"
        }
        val subject = when (metric) {
            TrendMetric.WEIGHT -> "Your weight"
            TrendMetric.BODY_FAT -> "Your body fat"
        }
        val change = last.value - start.value
        val amount = formatValue(abs(change), unitText)
        return when {
            // Steadiness is judged on the rounded text: a change of 0.04 prints as 0.0, equals the
            // zero text and is reported as steady rather than as a rise of 0.0.
            amount == formatValue(0.0, unitText) ->
                "$subject held steady at ${formatValue(last.value, unitText)} over this period."
            change > 0 -> "$subject went up by $amount over this period, to ${formatValue(last.value, unitText)}."
            else -> "$subject went down by $amount over this period, to ${formatValue(last.value, unitText)}."
        }
    }

    /**
     * One decimal with a fixed US locale, so the decimal mark is always a point. A percent sign
     * follows the number directly; any other unit comes after a space, as in 72.4 followed by the
     * unit label.
     */
    private fun formatValue(value: Double, unitText: String): String {
        val number = String.format(Locale.US, "%.1f", value)
        return if (unitText == "%") "$number%" else "$number $unitText"
    }

    /**
     * Whole calendar days from the period's first day to the measurement's day, rounded so a
     * daylight-saving shift does not move a day.
     */
    private fun dayIndexOf(measuredAtMs: Long, periodStart: Calendar): Int {
        val day = Calendar.getInstance().apply {
            timeInMillis = measuredAtMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Example: if clocks spring forward within the period, a midnight seven days later is 167
        // hours away, 6.96 days, which rounds to 7.
        return ((day.timeInMillis - periodStart.timeInMillis).toDouble() / DAY_MS).roundToLong().toInt()
    }
}
