/*
 * Shows one row per attendance record, newest date first. The date is formatted through
 * JalaliDate.slashKey, and a colored badge shows the status. Records are sorted once into rows at
 * construction, and binding reads only rows.
 */
package com.mivira.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivira.app.R
import com.mivira.app.models.MyAttendance
import com.mivira.app.utils.JalaliDate

/** یک ردیف برای هر روز — فقط وضعیت حضور (حضور / غیاب / تأخیر). */
class StudentAttendanceAdapter(items: List<MyAttendance>) :
    RecyclerView.Adapter<StudentAttendanceAdapter.AttViewHolder>() {

    /**
     * This is a plain string sort, so it follows calendar order only when every date uses the same
     * zero-padded, year-first form. Null dates become empty strings and sort last.
     */
    private val rows = items.sortedByDescending { it.date.orEmpty() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_history_day, parent, false)
        return AttViewHolder(v)
    }

    override fun onBindViewHolder(holder: AttViewHolder, position: Int) {
        val r = rows[position]
        // Null, empty or whitespace-only dates show a dash and are never passed to slashKey.
        holder.tvDate.text = r.date?.trim()?.takeIf { it.isNotBlank() }
            ?.let { JalaliDate.slashKey(it) }
            ?: "—"
        // This is set on every bind because the shared day layout has a skills line that this
        // adapter never fills.
        holder.tvSkills.visibility = View.GONE
        val statusRaw = r.status
        // Matching ignores case, so "Present" counts as present. A null or unknown status gets the
        // neutral dash. Every branch sets text, background and text color, so a recycled badge
        // keeps none of its previous styling.
        when (statusRaw?.lowercase()) {
            "present" -> {
                holder.tvBadge.text = "حاضر"
                holder.tvBadge.setBackgroundColor(0xFFECFDF5.toInt())
                holder.tvBadge.setTextColor(0xFF059669.toInt())
            }
            "absent" -> {
                holder.tvBadge.text = "غایب"
                holder.tvBadge.setBackgroundColor(0xFFFEE2E2.toInt())
                holder.tvBadge.setTextColor(0xFFDC2626.toInt())
            }
            "late" -> {
                holder.tvBadge.text = "تأخیر"
                holder.tvBadge.setBackgroundColor(0xFFFEF3C7.toInt())
                holder.tvBadge.setTextColor(0xFFD97706.toInt())
            }
            else -> {
                holder.tvBadge.text = "—"
                holder.tvBadge.setBackgroundColor(0xFFF3F4F6.toInt())
                holder.tvBadge.setTextColor(0xFF9CA3AF.toInt())
            }
        }
    }

    override fun getItemCount() = rows.size

    class AttViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDate: TextView = view.findViewById(R.id.tvHistoryDayDate)
        val tvBadge: TextView = view.findViewById(R.id.tvHistoryDayTotal)
        val tvSkills: TextView = view.findViewById(R.id.tvHistoryDaySkills)
    }
}
