// Stand-in for MPAndroidChart (served by no Maven registry), written for this project from the
// calls in ui/dashboard/DashboardFragment.kt and databinding/ViewDashboardBinding.java: only the
// members they use, drawn on a plain Canvas.
package com.github.mikephil.charting.charts

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws each data set of [data] as a line (straight or curved) with its fill, points and values,
 * the left (and right) axis' labels and grid, the bottom axis' (rotated) labels and the legend. A touch marks
 * the nearest point with the set's highlight lines. It never zooms or scales.
 */
class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var data: LineData? = null
        set(value) { field = value; highlighted = null; invalidate() }
    /**
     * This stub never draws the description, enabled or not. MPAndroidChart, when the description
     * is enabled, draws its text ("Description Label" by default) in the chart's lower right
     * corner.
     */
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var isTouchEnabled = true

    private val dp = resources.displayMetrics.density
    private var extraBottomDp = 0f
    private var phaseY = 1f
    private var highlighted: Entry? = null
    /** Where each entry was last drawn, for finding the touched one. */
    private val drawn = mutableListOf<Pair<Entry, PointF>>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)

    /** This chart never scales or zooms; the calls are accepted as they ask for exactly that. */
    fun setScaleEnabled(enabled: Boolean) {}
    fun setPinchZoom(enabled: Boolean) {}

    fun setExtraBottomOffset(offsetDp: Float) { extraBottomDp = offsetDp; invalidate() }

    /** Raises the lines from the bottom of the axis to their values over [durationMillis]. */
    fun animateY(durationMillis: Int) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMillis.toLong()
            addUpdateListener { phaseY = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isTouchEnabled || data == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // The nearest point is found by horizontal distance alone, over every set, and
                // touching it again keeps it highlighted. MPAndroidChart clears the highlight when
                // the same value is tapped a second time.
                highlighted = drawn.minByOrNull { abs(it.second.x - event.x) }?.first
                invalidate()
            }
            MotionEvent.ACTION_UP -> performClick()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawn.clear()
        val sets = data?.dataSets?.filter { it.entries.isNotEmpty() }.orEmpty()
        // With null data, or only empty sets, this stub draws nothing. MPAndroidChart draws its
        // no-data text ("No chart data available." by default) when data is null.
        if (sets.isEmpty()) return
        val all = sets.flatMap { it.entries }
        val xMin = all.minOf { it.x }
        val xMax = all.maxOf { it.x }
        var yMin = axisLeft.axisMinimum.takeUnless { it.isNaN() } ?: all.minOf { it.y }
        var yMax = axisLeft.axisMaximum.takeUnless { it.isNaN() } ?: all.maxOf { it.y }
        if (yMax <= yMin) { yMin -= 1f; yMax += 1f }
        val yLabels = if (axisLeft.isEnabled) axisLeft.labelValues(yMin, yMax) else emptyList()
        // The right axis, when shown, labels the same range as the left one.
        val rLabels = if (axisRight.isEnabled) axisRight.labelValues(yMin, yMax) else emptyList()
        val xLabels = if (xAxis.isEnabled) xAxis.labelValues(xMin, xMax).map { it to xAxis.label(it) } else emptyList()

        // Room around the plot for the labels, values and legend.
        text.textSize = 10 * dp
        val fm = text.fontMetrics
        val textH = fm.descent - fm.ascent
        val angle = Math.toRadians(xAxis.labelRotationAngle.toDouble())
        val xLabelW = xLabels.maxOfOrNull { text.measureText(it.second) } ?: 0f
        val xLabelH = (abs(xLabelW * sin(angle)) + abs(textH * cos(angle))).toFloat()
        val xInset = max(16 * dp, (abs(xLabelW * cos(angle)) + abs(textH * sin(angle))).toFloat() / 2)
        val yLabelW = yLabels.maxOfOrNull { text.measureText(axisLeft.label(it)) + 6 * dp } ?: 0f
        val rLabelW = rLabels.maxOfOrNull { text.measureText(axisRight.label(it)) + 6 * dp } ?: 0f
        val valuesH = sets.filter { it.isDrawValuesEnabled }
            .maxOfOrNull { (it.valueTextSize + it.circleRadius + 4) * dp } ?: 0f
        val legendH = if (legend.isEnabled) textH + 8 * dp else 0f
        val left = paddingLeft + max(yLabelW + 8 * dp, xInset)
        val right = width - paddingRight - max(rLabelW + 8 * dp, xInset)
        val top = paddingTop + 8 * dp + valuesH
        val bottom = height - paddingBottom - extraBottomDp * dp - legendH -
            (if (xLabels.isEmpty()) 0f else xLabelH + xAxis.yOffset * dp)
        if (right <= left || bottom <= top) return

        fun px(x: Float) = if (xMax > xMin) left + (x - xMin) / (xMax - xMin) * (right - left) else (left + right) / 2
        fun py(y: Float, phase: Float = 1f) = bottom - (y - yMin) * phase / (yMax - yMin) * (bottom - top)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp * 0.7f
        text.textAlign = Paint.Align.RIGHT
        text.color = axisLeft.textColor
        for (v in yLabels) {
            val y = py(v)
            if (axisLeft.isDrawGridLinesEnabled) { paint.color = axisLeft.gridColor; canvas.drawLine(left, y, right, y, paint) }
            canvas.drawText(axisLeft.label(v), left - 6 * dp, y - (fm.ascent + fm.descent) / 2, text)
        }
        text.textAlign = Paint.Align.LEFT
        text.color = axisRight.textColor
        for (v in rLabels) canvas.drawText(axisRight.label(v), right + 6 * dp, py(v) - (fm.ascent + fm.descent) / 2, text)
        text.textAlign = Paint.Align.CENTER
        text.color = xAxis.textColor
        for ((v, label) in xLabels) {
            val x = px(v)
            if (xAxis.isDrawGridLinesEnabled) { paint.color = xAxis.gridColor; canvas.drawLine(x, top, x, bottom, paint) }
            val cy = bottom + xAxis.yOffset * dp + xLabelH / 2
            canvas.save()
            canvas.rotate(xAxis.labelRotationAngle, x, cy)
            canvas.drawText(label, x, cy - (fm.ascent + fm.descent) / 2, text)
            canvas.restore()
        }
        paint.color = xAxis.gridColor
        canvas.drawLine(left, bottom, right, bottom, paint)

        for (set in sets) drawSet(canvas, set, left, top, right, bottom, ::px) { py(it, phaseY) }

        if (legend.isEnabled) {
            var x = left
            val cy = height - paddingBottom - legendH / 2
            text.textAlign = Paint.Align.LEFT
            text.textSize = 10 * dp
            for (set in sets) {
                paint.style = Paint.Style.FILL
                paint.color = set.color
                canvas.drawRect(x, cy - 4 * dp, x + 8 * dp, cy + 4 * dp, paint)
                text.color = xAxis.textColor
                canvas.drawText(set.label, x + 12 * dp, cy - (fm.ascent + fm.descent) / 2, text)
                x += 24 * dp + text.measureText(set.label)
            }
        }
    }

    private fun drawSet(
        canvas: Canvas, set: LineDataSet, left: Float, top: Float, right: Float, bottom: Float,
        px: (Float) -> Float, py: (Float) -> Float
    ) {
        val entries = set.entries.sortedBy { it.x }
        val pts = entries.map { PointF(px(it.x), py(it.y)) }
        val path = Path()
        path.moveTo(pts[0].x, pts[0].y)
        for (i in 1 until pts.size) {
            val p1 = pts[i - 1]
            val p2 = pts[i]
            if (set.mode == LineDataSet.Mode.CUBIC_BEZIER) {
                // Control points follow the neighbours' slope, so the curve passes every point smoothly.
                val p0 = pts[max(i - 2, 0)]
                val p3 = pts[min(i + 1, pts.size - 1)]
                path.cubicTo(p1.x + (p2.x - p0.x) * 0.2f, p1.y + (p2.y - p0.y) * 0.2f,
                    p2.x - (p3.x - p1.x) * 0.2f, p2.y - (p3.y - p1.y) * 0.2f, p2.x, p2.y)
            } else {
                path.lineTo(p2.x, p2.y)
            }
        }
        if (set.isDrawFilledEnabled) {
            val fill = Path(path).apply { lineTo(pts.last().x, bottom); lineTo(pts[0].x, bottom); close() }
            val drawable = set.fillDrawable
            if (drawable != null) {
                canvas.save()
                canvas.clipPath(fill)
                drawable.setBounds(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
                drawable.draw(canvas)
                canvas.restore()
            } else {
                paint.style = Paint.Style.FILL
                paint.color = set.color
                // With no drawable, this stub fills with the set's line colour at alpha 60.
                // MPAndroidChart uses a separate fill colour with a default alpha of 85.
                paint.alpha = 60
                canvas.drawPath(fill, paint)
            }
        }
        paint.style = Paint.Style.STROKE
        paint.color = set.color
        paint.strokeWidth = set.lineWidth * dp
        canvas.drawPath(path, paint)

        text.textAlign = Paint.Align.CENTER
        text.textSize = set.valueTextSize * dp
        text.color = set.valueTextColor
        entries.forEachIndexed { i, e ->
            val p = pts[i]
            drawn += e to p
            if (e === highlighted) {
                paint.style = Paint.Style.STROKE
                paint.color = set.highLightColor
                paint.strokeWidth = dp
                if (set.isVerticalHighlightIndicatorEnabled) canvas.drawLine(p.x, top, p.x, bottom, paint)
                if (set.isHorizontalHighlightIndicatorEnabled) canvas.drawLine(left, p.y, right, p.y, paint)
            }
            paint.style = Paint.Style.FILL
            paint.color = set.getCircleColor()
            canvas.drawCircle(p.x, p.y, set.circleRadius * dp, paint)
            if (set.isDrawCircleHoleEnabled) {
                paint.color = Color.WHITE
                canvas.drawCircle(p.x, p.y, set.circleHoleRadius * dp, paint)
            }
            // This stub draws values however many entries there are. MPAndroidChart stops drawing
            // them once the entries exceed the chart's maximum visible value count, which is 100
            // by default.
            if (set.isDrawValuesEnabled) {
                val label = e.y.roundToInt().let { if (abs(e.y - it) < 0.001f) "$it" else "%.1f".format(e.y) }
                canvas.drawText(label, p.x, p.y - (set.circleRadius + 4) * dp, text)
            }
        }
    }
}
