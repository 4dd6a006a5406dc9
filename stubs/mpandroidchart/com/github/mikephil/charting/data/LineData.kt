// Stand-in for MPAndroidChart (served by no Maven registry), written for this project from the
// calls in ui/dashboard/DashboardFragment.kt: only the members it uses. LineChart draws it.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.drawable.Drawable

/** One point: [x] and [y] in chart units, with the caller's own [data]. */
class Entry(val x: Float, val y: Float, val data: Any? = null)

/** The data sets one chart draws. */
class LineData(vararg sets: LineDataSet) {
    val dataSets: List<LineDataSet> = sets.toList()
}

/** A line through [entries] with its look; sizes are in dp. */
class LineDataSet(val entries: List<Entry>, val label: String) {

    enum class Mode { LINEAR, CUBIC_BEZIER }

    var color = Color.DKGRAY
    var lineWidth = 1f
    var circleRadius = 4f
    var circleHoleRadius = 2f
    var valueTextSize = 9f
    var valueTextColor = Color.BLACK
    var mode = Mode.LINEAR
    /** Drawn under the line when filling is on. */
    var fillDrawable: Drawable? = null
    var highLightColor = Color.GRAY

    private var circleColor = Color.DKGRAY
    var isDrawCircleHoleEnabled = true
    var isDrawValuesEnabled = true
    var isDrawFilledEnabled = false
    var isHorizontalHighlightIndicatorEnabled = true
    var isVerticalHighlightIndicatorEnabled = true

    fun setCircleColor(color: Int) { circleColor = color }
    fun getCircleColor(): Int = circleColor
    fun setDrawCircleHole(enabled: Boolean) { isDrawCircleHoleEnabled = enabled }
    fun setDrawValues(enabled: Boolean) { isDrawValuesEnabled = enabled }
    fun setDrawFilled(enabled: Boolean) { isDrawFilledEnabled = enabled }
    fun setDrawHorizontalHighlightIndicator(enabled: Boolean) { isHorizontalHighlightIndicatorEnabled = enabled }
    fun setDrawVerticalHighlightIndicator(enabled: Boolean) { isVerticalHighlightIndicatorEnabled = enabled }
}
