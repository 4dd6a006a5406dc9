// Stand-in for MPAndroidChart (served by no Maven registry), written for this project from the
// calls in ui/dashboard/DashboardFragment.kt: only the members it uses. LineChart draws them.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

open class ComponentBase {
    var isEnabled = true
}

/** The chart's description (this stand-in keeps only whether it is shown). */
class Description : ComponentBase()

/** The data sets' colours and labels, under the chart. */
class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    /** NaN: taken from the data. */
    var axisMinimum = Float.NaN
    var axisMaximum = Float.NaN
    /** Smallest step between labels when their count is not forced; 0 means none. */
    var granularity = 0f
    var textColor = Color.DKGRAY
    var gridColor = Color.LTGRAY
    /** Gap in dp between the axis and its labels. */
    var yOffset = 5f
    var valueFormatter: IndexAxisValueFormatter? = null
    var isDrawGridLinesEnabled = true
    private var labelCount = 6
    private var forceLabels = false

    fun setDrawGridLines(enabled: Boolean) { isDrawGridLinesEnabled = enabled }

    fun setLabelCount(count: Int, force: Boolean) { labelCount = count; forceLabels = force }

    /** Label positions from [min] to [max]: exactly labelCount when forced, else granular steps. */
    fun labelValues(min: Float, max: Float): List<Float> {
        if (labelCount < 2 || max <= min) return listOf((min + max) / 2)
        var step = (max - min) / (labelCount - 1)
        if (!forceLabels && granularity > 0f) step = ceil(step / granularity) * granularity
        return generateSequence(min) { it + step }.takeWhile { it <= max + step / 1000 }.toList()
    }

    fun label(value: Float): String = valueFormatter?.getFormattedValue(value)
        ?: value.roundToInt().let { if (abs(value - it) < 0.001f) it.toString() else "%.1f".format(value) }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { BOTTOM }

    var position = XAxisPosition.BOTTOM
    var labelRotationAngle = 0f
}

class YAxis : AxisBase()
