// Stand-in for MPAndroidChart (served by no Maven registry), written for this project from the
// calls in ui/dashboard/DashboardFragment.kt: only the members it uses.
package com.github.mikephil.charting.formatter

import kotlin.math.abs
import kotlin.math.roundToInt

/** Axis label for position i is values[i]; positions between or outside get no label. */
class IndexAxisValueFormatter(private val values: List<String>) {
    fun getFormattedValue(value: Float): String {
        val i = value.roundToInt()
        return if (abs(value - i) < 0.01f) values.getOrNull(i) ?: "" else ""
    }
}
