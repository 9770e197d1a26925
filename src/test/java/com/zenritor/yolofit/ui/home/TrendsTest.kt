/*
 * Tests the trends screen and the chart helper behind it. trendsJob renders TrendsScreen from
 * Compose state and changes that state to walk through the error, empty, data, metric and range
 * cases. The other tests call TrendChartSupport.buildSeries and generateInsight directly and check
 * the points, bounds, labels and insight texts they return. m places measurements a number of days
 * before today at a chosen hour, so day indexes and labels follow the real calendar.
 */
package com.zenritor.yolofit.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenritor.yolofit.data.model.MeasurementModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrendsTest {
    @get:Rule
    val compose = createComposeRule()

    /** A measurement at noon, daysAgo days before today. */
    private fun m(daysAgo: Int, kg: Double, fat: Double?, hour: Int = 12) = MeasurementModel(
        "m$daysAgo-$hour",
        Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -daysAgo)
            set(Calendar.HOUR_OF_DAY, hour)
        }.timeInMillis,
        kg,
        fat,
        null
    )

    @Test
    fun trendsJob() {
        var history by mutableStateOf(emptyList<MeasurementModel>())
        // Starts with an error, so the Retry panel shows, and the Retry click must call onAction
        // exactly once.
        var error by mutableStateOf<String?>("Network is down")
        var retries = 0
        compose.setContent {
            TrendsScreen(history, "lb", isLoading = false, errorMessage = error, onAction = { retries++ }, onBack = {})
        }
        compose.onNodeWithText("Retry").performClick()
        assertEquals(1, retries)
        error = null
        compose.onNodeWithText("No measurements yet. Start measuring to build trends.").assertExists()

        history = listOf(m(1, 78.0, 18.0), m(3, 79.0, null), m(10, 80.0, null))
        // 80 kg is 176.4 lb and 78 kg is 172.0 lb, a fall of 4.4 lb. So the default range reaches
        // the measurement from ten days ago.
        compose.onNodeWithText("Your weight went down by 4.4 lb over this period, to 172.0 lb.").assertExists()
        compose.onNodeWithText("Body Fat").performClick()
        // Only one measurement has body fat, too few for a line.
        compose.onNodeWithText("No data in this period").assertExists()
        compose.onNodeWithText("Weight").performClick()
        // The range picker is the node showing a date span joined by " – ".
        compose.onNodeWithText(" – ", substring = true).performClick()
        // Going from 80 kg ten days ago to 79 kg three days ago, the week's first day is 3/7 of
        // the way: 79.57 kg, which is 175.4 lb, and 175.4 − 172.0 = 3.5.
        compose.onNodeWithText("1 Week").performClick()
        // The line now starts where it crosses the week's first day, between 80 and 79 kg.
        compose.onNodeWithText("Your weight went down by 3.5 lb over this period, to 172.0 lb.").assertExists()
    }

    @Test
    fun seriesKeepsThePeriodOnePointADayAndLabelsItsDays() {
        val history = listOf(m(0, 70.0, 20.0), m(7, 71.0, 21.0, hour = 20), m(7, 75.0, 25.0, hour = 8), m(14, 72.0, 22.0), m(15, 90.0, 30.0))
        val series = TrendChartSupport.buildSeries(history, TrendMetric.WEIGHT, TrendRange.TWO_WEEK, "kg")
        // Day 15 is outside; the two on day 7 give the later one; a point on day 0 needs no
        // virtual start and one today no projection.
        assertEquals(
            listOf(TrendPoint(0, 72.0, TrendPointType.ACTUAL), TrendPoint(7, 71.0, TrendPointType.ACTUAL), TrendPoint(14, 70.0, TrendPointType.ACTUAL)),
            series.points
        )
        // min and max come from the points kept, not from the dropped day-15 value of 90.
        assertEquals(70.0 to 72.0, series.min to series.max)
        val format = SimpleDateFormat("M/d", Locale.US)
        // Labels fall on days 0, 3, 7, 10 and 14 of the 14-day range. Each shows the date 14 − day
        // days ago as M/d.
        val expectedLabels = listOf(0, 3, 7, 10, 14).map { day ->
            day to format.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, day - 14) }.time)
        }
        assertEquals(expectedLabels, series.labels)
        // A month range of 30 days puts its labels at 0, 7, 15, 22 and 30.
        assertEquals(listOf(0, 7, 15, 22, 30), TrendChartSupport.buildSeries(history, TrendMetric.WEIGHT, TrendRange.ONE_MONTH, "kg").labels.map { it.first })
    }

    @Test
    fun bodyFatSkipsGapsStartsVirtuallyAndProjectsToToday() {
        // 7-day range: 10 days ago is before it, 3 days ago has no body fat.
        val history = listOf(m(2, 80.0, 22.0), m(3, 80.0, null), m(4, 80.0, 23.0), m(6, 80.0, 24.0), m(10, 80.0, 26.0))
        val points = TrendChartSupport.buildSeries(history, TrendMetric.BODY_FAT, TrendRange.ONE_WEEK, "kg").points
        assertEquals(
            listOf(TrendPointType.VIRTUAL, TrendPointType.ACTUAL, TrendPointType.ACTUAL, TrendPointType.ACTUAL, TrendPointType.PROJECTED),
            points.map { it.type }
        )
        // Day index is 7 minus days ago: 6 → 1, 4 → 3, 2 → 5. The virtual point is at 0 and the
        // projection at 7, today.
        assertEquals(listOf(0, 1, 3, 5, 7), points.map { it.dayIndex })
        // Day -3 at 26 % to day 1 at 24 %: 24.5 % where the week starts. The actual points fall
        // 0.5 % a day, so two days on gives 21 %.
        assertEquals(24.5, points.first().value, 1e-9)
        assertEquals(21.0, points.last().value, 1e-9)
    }

    @Test
    fun insightNamesDirectionAmountAndUnit() {
        // Every series ends with a projected 99 that must not change the text, so only the actual
        // points count.
        fun insight(metric: TrendMetric, unit: String, vararg values: Double) = TrendChartSupport.generateInsight(
            metric,
            values.mapIndexed { day, value -> TrendPoint(day, value, TrendPointType.ACTUAL) } + TrendPoint(9, 99.0, TrendPointType.PROJECTED),
            unit
        )
        // 155.5 − 154.2 = 1.3 lb.
        assertEquals("Your weight went up by 1.3 lb over this period, to 155.5 lb.", insight(TrendMetric.WEIGHT, "lb", 154.2, 155.0, 155.5))
        assertEquals("Your weight went down by 2.0 kg over this period, to 68.0 kg.", insight(TrendMetric.WEIGHT, "kg", 70.0, 68.0))
        // Body fat is reported in % whatever weight unit is passed.
        assertEquals("Your body fat went down by 0.5% over this period, to 20.0%.", insight(TrendMetric.BODY_FAT, "lb", 20.5, 20.0))
        // A change of 0.01 % counts as holding steady.
        assertEquals("Your body fat held steady at 20.0% over this period.", insight(TrendMetric.BODY_FAT, "kg", 20.01, 20.0))
        // A single actual point is too few for a trend.
        assertEquals(
            "Not enough measurements in this period to show a trend. Keep measuring to see your progress.",
            insight(TrendMetric.WEIGHT, "kg", 70.0)
        )
    }
}
