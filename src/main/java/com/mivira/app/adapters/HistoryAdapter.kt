package com.mivira.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivira.app.R
import com.mivira.app.models.ClassStudent
import com.mivira.app.models.DailyScore
import com.mivira.app.utils.JalaliDate

/**
 * Per-student session history. Each session is either:
 *
 *  • PRESENT — a daily_score row exists → real R/L/W/S scores.
 *  • PRESENT/LATE without scores — a recorded attendance status but no daily_score row.
 *  • ABSENT  — a session date with no daily_score row and no recorded Present/Late
 *              status, synthesized from sessionDates minus the student's present
 *              dates. Absent days have no scores.
 *
 * The row total and the header average only count graded (scored) days, but the
 * day list shows every session so the student sees which days they were missing.
 */
class HistoryAdapter(
    students: List<ClassStudent>,
    scores: List<DailyScore>,
    /** All session dates, used to synthesize absent rows. Defaults to the distinct
     *  score dates, normalized like the present dates below, newest first. */
    sessionDates: List<String> = scores.mapNotNull { it.date?.trim()?.take(10)?.replace('/', '-') }.distinct().sortedDescending(),
    /** date → (studentId → status). Used to also show explicitly-recorded
     *  Present/Late days that have no daily_score row. Can be empty. */
    attendance: Map<String, Map<String, String>> = emptyMap()
) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    data class HistoryRow(
        val student: ClassStudent,
        val days: List<DailyScore>,        // scored days only — drives total/avg
        val total: Double,                 // Σ of scored-day totals
        val absentDates: List<String>,     // sessions without a score row or a recorded Present/Late status
        /** Recorded Present/Late dates that had no daily_score row:
         *  date + the recorded status (lowercase). */
        val extraPresent: List<Pair<String, String>> = emptyList(),
        var expanded: Boolean = false
    ) {
        /**
         * The three counts come from separate lists. days counts score rows, while the other two
         * count session dates.
         */
        val sessionCount: Int get() = days.size + extraPresent.size + absentCount  // present + late(extra) + absent = all sessions
        val presentCount: Int get() = days.size + extraPresent.size
        val absentCount: Int get() = absentDates.size
        /**
         * Integer division truncates: 2 attended out of 3 sessions gives 66, not 67.
         */
        val attendancePct: Int get() = if (sessionCount == 0) 0 else ((presentCount) * 100 / sessionCount)
    }


    // Normalize a raw date to a YYYY-MM-DD key (first 10 chars, '/' → '-').
    private fun normDate(d: String): String = d.trim().take(10).replace('/', '-')

    // Rows are built once at construction: highest total first, with ties broken by the
    // case-insensitive display name.
    private val rows: List<HistoryRow> = students.map { s ->
        val mine = scores.filter { it.studentId == s.studentId }.sortedByDescending { it.date ?: "" }
        // Normalize present dates so the gap-synth never double-counts a session the
        // student actually has a score for.
        val presentDates: Set<String> = mine.mapNotNull { it.date?.let(::normDate) }.toSet()
        // The inner attendance map is keyed by the student id as a string, not the numeric id.
        val sid = s.studentId.toString()
        // "∑ scores" = ONLY days with recorded subject scores — absent days have
        // NO sub-scores, so they never count toward the total. The header average
        // divides by the same number of scored days.
        val total = mine.sumOf { it.total }
        // Sessions without a score row that were explicitly recorded Present/Late
        // are not absences; they are shown with a status badge instead.
        val extraPresent = sessionDates
            .filter { it !in presentDates }
            .mapNotNull { d ->
                val st = attendance[d]?.get(sid)?.lowercase() ?: return@mapNotNull null
                // Only "present" and "late" (any case) lift a date out of the absent list. Any
                // other recorded status leaves it absent.
                if (st == "present" || st == "late") d to st else null
            }
        // extraPresent and absent are both drawn from sessionDates minus presentDates, and absent
        // also drops extraSet, so no session date lands in both lists.
        val extraSet = extraPresent.map { it.first }.toSet()
        // Absent = every session date with no score row and no recorded Present/Late status.
        val absent = sessionDates.filter { it !in presentDates && it !in extraSet }
        HistoryRow(s, mine, total, absent, extraPresent)
    }.sortedWith(compareByDescending<HistoryRow> { it.total }.thenBy { englishName(it.student).lowercase() })

    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvHistoryName)
        val tvInitial: TextView = view.findViewById(R.id.tvHistoryInitial)
        val tvSummary: TextView = view.findViewById(R.id.tvHistorySummary)
        val tvTotal: TextView = view.findViewById(R.id.tvHistoryTotal)
        val ivExpand: ImageView = view.findViewById(R.id.ivHistoryExpand)
        val header: View = view.findViewById(R.id.rlHistoryHeader)
        val daysContainer: LinearLayout = view.findViewById(R.id.llHistoryDays)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_history_student, parent, false)
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val row = rows[position]
        val name = englishName(row.student)

        holder.tvName.setText(name)
        // Safe to take the first character because englishName never returns an empty string.
        holder.tvInitial.setText(name.take(1).uppercase())
        val n = row.days.size
        if (row.sessionCount == 0) {
            holder.tvSummary.setText("No sessions yet")
            holder.tvTotal.setText("—")
        } else {
            // Divides by scored days only; for example, a total of 12.5 over 4 scored days gives
            // 3.125. With sessions but no scores, the average shows 0.
            val avg = if (n > 0) row.total / n else 0.0
            // "Present" shows scored days only, but the percentage also counts extraPresent days.
            // With 2 scored, 1 late and 1 absent day, this reads "Present 2 • Absent 1 • 75%".
            holder.tvSummary.setText("Present ${n} • Absent ${row.absentCount} • ${row.attendancePct}%  |  Avg ${JalaliDate.fmtScore(avg)}")
            // The row total is only the sum of its graded days.
            holder.tvTotal.setText("Σ ${JalaliDate.fmtScore(row.total)}")
        }

        holder.ivExpand.setRotation(if (row.expanded) 180f else 0f)
        holder.daysContainer.visibility = if (row.expanded) View.VISIBLE else View.GONE

        if (row.expanded) {
            // A recycled holder may still hold children from another row, so the container is
            // cleared before refilling.
            holder.daysContainer.removeAllViews()
            val inflater = LayoutInflater.from(holder.itemView.context)
            // The placeholder appears only when all three lists are empty. Otherwise the loops
            // below fill the container.
            if (row.days.isEmpty() && row.extraPresent.isEmpty() && row.absentDates.isEmpty()) {
                // No present days and no sessions at all → "No sessions yet"
                val empty = TextView(holder.itemView.context).apply {
                    setText("No sessions yet")
                    setTextColor(0xFF9CA3AF.toInt())
                    textSize = 12f
                    setPadding(0, 8, 0, 8)
                }
                holder.daysContainer.addView(empty)
            }
            // Shared across all three loops so a divider goes between any two entries, never
            // before the first one.
            var first = true
            // Present days first (newest → oldest as passed in)
            for (d in row.days) {
                if (!first) {
                    holder.daysContainer.addView(divider(holder))
                }
                holder.daysContainer.addView(presentDayView(inflater, holder, d))
                first = false
            }
            // Present/Late days WITHOUT a daily_score row. Show GREEN 'حاضر' for
            // present, ORANGE 'تأخیر' for late — no sub-scores.
            for ((date, status) in row.extraPresent) {
                if (!first) holder.daysContainer.addView(divider(holder))
                if (status == "late") {
                    holder.daysContainer.addView(
                        statusDayView(inflater, holder, date, "تأخیر", 0xFFFEF3C7.toInt(), 0xFFD97706.toInt())
                    )
                } else {
                    // present
                    holder.daysContainer.addView(
                        statusDayView(inflater, holder, date, "حاضر", 0xFFECFDF5.toInt(), 0xFF059669.toInt())
                    )
                }
                first = false
            }
            // Then the absent sessions, with a red badge
            for (date in row.absentDates) {
                if (!first) holder.daysContainer.addView(divider(holder))
                holder.daysContainer.addView(absentDayView(inflater, holder, date))
                first = false
            }
        } else {
            // Clear so a recycled view doesn't keep stale children when collapsed
            holder.daysContainer.removeAllViews()
        }

        holder.header.setOnClickListener {
            row.expanded = !row.expanded
            // The expanded flag lives on the HistoryRow rather than the holder, so it survives
            // recycling. rows is built once and never reordered, so the captured position still
            // points at the same row when the listener fires.
            notifyItemChanged(position)
        }
    }

    private fun divider(holder: HistoryViewHolder): View {
        val v = View(holder.itemView.context)
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1
        )
        v.layoutParams = lp
        v.setBackgroundColor(0xFFE5E7EB.toInt())
        return v
    }

    private fun presentDayView(inflater: LayoutInflater, holder: HistoryViewHolder, d: DailyScore): View {
        val v = inflater.inflate(R.layout.item_history_day, holder.daysContainer, false)
        // A blank or unparseable date shows a dash.
        val cleanDate = d.date?.trim() ?: ""
        v.findViewById<TextView>(R.id.tvHistoryDayDate).text =
            (if (cleanDate.isBlank()) "—" else (JalaliDate.slashKey(cleanDate) ?: "—"))
        // day total = Σ of its own graded subjects; the skills line below
        // shows how it is made up.
        v.findViewById<TextView>(R.id.tvHistoryDayTotal).text =
            JalaliDate.fmtScore(d.total) + " / 4"
        v.findViewById<TextView>(R.id.tvHistoryDaySkills).text =
            "R ${JalaliDate.fmtScore(d.reading ?: 0.0)} • " +
            "L ${JalaliDate.fmtScore(d.listening ?: 0.0)} • " +
            "W ${JalaliDate.fmtScore(d.writing ?: 0.0)} • " +
            "S ${JalaliDate.fmtScore(d.speaking ?: 0.0)}"
        return v
    }

    /** A day row that shows a colored status badge (حاضر/تأخیر/غایب) instead of
     *  scores. */
    private fun statusDayView(
        inflater: LayoutInflater, holder: HistoryViewHolder,
        date: String, badge: String, badgeBg: Int, badgeFg: Int
    ): View {
        val v = inflater.inflate(R.layout.item_history_day, holder.daysContainer, false)
        v.findViewById<TextView>(R.id.tvHistoryDayDate).text = JalaliDate.slashKey(date)
        val totalTv = v.findViewById<TextView>(R.id.tvHistoryDayTotal)
        totalTv.text = badge
        totalTv.setBackgroundColor(badgeBg)
        totalTv.setTextColor(badgeFg)
        v.findViewById<TextView>(R.id.tvHistoryDaySkills)
            .text = if (badge == "غایب") "No record" else "Recorded on web"
        return v
    }

    /** Red "absent" row for a session with no record. */
    private fun absentDayView(inflater: LayoutInflater, holder: HistoryViewHolder, date: String): View {
        return statusDayView(inflater, holder, date, "غایب", 0xFFFEE2E2.toInt(), 0xFFDC2626.toInt())
    }

    override fun getItemCount(): Int = rows.size

    companion object {
        fun englishName(s: ClassStudent): String {
            // Fallback order is English name, then display name, then "Student <id>". Blank or
            // whitespace-only values are skipped, so the result is never empty.
            s.englishName?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            s.displayName?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            return "Student ${s.studentId}"
        }
    }
}
