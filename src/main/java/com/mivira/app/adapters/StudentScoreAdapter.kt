/*
 * Shows one row per class student for entering four daily skill scores and gathers them into
 * DailyScoreItem records. Each row is in one of three states: locked by a saved DailyScore, locked
 * by an attendance status, or editable. updateLocked and lockByAttendance change these states and
 * rebind the list. Text typed into editable rows is copied by a TextWatcher into the inputs map,
 * keyed by student id, so values survive view recycling. collectValidItems later reads that map
 * rather than the views, reporting blank rows as absent and stopping at the first partly filled or
 * out-of-range row.
 */
package com.mivira.app.adapters

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivira.app.R
import com.mivira.app.models.ClassStudent
import com.mivira.app.models.DailyScore
import com.mivira.app.models.DailyScoreItem
import com.mivira.app.utils.JalaliDate

class StudentScoreAdapter(
    students: List<ClassStudent>,
    locked: Map<Long, DailyScore>
) : RecyclerView.Adapter<StudentScoreAdapter.ScoreViewHolder>() {

    /**
     * Per-row state. A row is editable only while both locked and attStatus are null, which is the
     * test used by binding, collection and isFullyLocked.
     */
    data class RowUi(
        val student: ClassStudent,
        var locked: DailyScore?,
        var attStatus: String? = null
    )

    /**
     * Rows keep the order of the students list. A student whose id is not a key of locked starts
     * editable.
     */
    private val rows: MutableList<RowUi> = students.map { RowUi(it, locked[it.studentId]) }.toMutableList()
    /**
     * Raw text of the four fields per student id, in the order Reading, Listening, Writing,
     * Speaking. Entries are kept even after a row becomes locked, but locked rows are skipped when
     * collecting.
     */
    private val inputs: LinkedHashMap<Long, Array<String>> = LinkedHashMap()

    /**
     * Invoked with the adapter position whenever any score field of an editable row gains focus.
     */
    var onFieldFocused: ((position: Int) -> Unit)? = null

    /**
     * Replaces every row's saved score from the new map, so a student missing from it loses its
     * score lock. attStatus is left untouched.
     */
    fun updateLocked(newLocked: Map<Long, DailyScore>) {
        rows.forEach { it.locked = newLocked[it.student.studentId] }
        notifyDataSetChanged()
    }

    /**
     * Only rows with neither lock get a status. Ids are looked up as strings, and a student
     * missing from statusMap gets "absent". Rows already holding a status are skipped, so a second
     * call does not change them.
     */
    fun lockByAttendance(statusMap: Map<String, String>) {
        rows.forEach { row ->
            if (row.locked == null && row.attStatus == null) {
                row.attStatus = statusMap[row.student.studentId.toString()] ?: "absent"
            }
        }
        notifyDataSetChanged()
    }

    /**
     * True when no row is editable, and also true for an empty list.
     */
    fun isFullyLocked(): Boolean = rows.all { it.locked != null || it.attStatus != null }

    /**
     * Only rows locked by a saved score count; rows locked by attendance status are left out.
     */
    fun lockedPresentIds(): List<Long> = rows.filter { it.locked != null }.map { it.student.studentId }

    /**
     * Ok carries the scores and the absent students; Incomplete carries a message for the first
     * row that failed.
     */
    sealed class CollectResult {
        data class Ok(
            val items: List<DailyScoreItem>,
            val absentNames: List<String>,
            val absentIds: List<Long>
        ) : CollectResult()
        data class Incomplete(val message: String) : CollectResult()
    }

    /**
     * Walks the editable rows in list order. For example, a row with "1", "0.5", "", "" has two
     * non-empty fields and returns Incomplete at once, dropping anything already gathered. A row
     * with four blanks is listed as absent.
     */
    fun collectValidItems(): CollectResult {
        val result = mutableListOf<DailyScoreItem>()
        val absentNames = mutableListOf<String>()
        val absentIds = mutableListOf<Long>()

        for (row in rows) {
            if (row.locked != null || row.attStatus != null) continue

            // A row never bound has no entry yet, so it reads as four blanks and therefore counts
            // as absent.
            val arr = inputs[row.student.studentId] ?: arrayOf("", "", "", "")
            val nonEmpty = arr.map { it.trim() }.filter { it.isNotEmpty() }
            // Same name choice as onBindViewHolder, so messages match the name shown in the list.
            val displayName = row.student.englishName?.trim()?.takeIf { it.isNotBlank() }
                ?: row.student.displayName?.trim()?.takeIf { it.isNotBlank() }
                ?: "Student ${row.student.studentId}"

            when {
                nonEmpty.isEmpty() -> {
                    absentNames.add(displayName)
                    absentIds.add(row.student.studentId)
                }
                // One to three filled fields.
                nonEmpty.size < 4 -> {
                    return CollectResult.Incomplete(
                        "$displayName: incomplete - enter all 4 skills (0-1) or leave all empty for absent."
                    )
                }
                else -> {
                    val labels = arrayOf("Reading", "Listening", "Writing", "Speaking")
                    val values = DoubleArray(4)
                    for (i in 0..3) {
                        // The raw field text is passed through JalaliDate.enDigits before parsing.
                        // "0.75" passes, while "1.5" or "-0.1" fails the range check.
                        val v = JalaliDate.enDigits(arr[i]).toDoubleOrNull()
                        if (v == null || v < 0.0 || v > 1.0) {
                            return CollectResult.Incomplete("${labels[i]} for $displayName must be 0-1.")
                        }
                        values[i] = v
                    }
                    result.add(
                        DailyScoreItem(
                            row.student.studentId,
                            values[0], values[1],
                            values[2], values[3]
                        )
                    )
                }
            }
        }

        // Reached only if every editable row was either blank or fully valid.
        return CollectResult.Ok(result, absentNames, absentIds)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScoreViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_student_score, parent, false)
        return ScoreViewHolder(view)
    }

    /**
     * Each call first detaches the watcher and focus listeners left by this holder's previous
     * binding, then sets up the row's state. Without the removal, text set here would be written
     * into another student's inputs entry.
     */
    override fun onBindViewHolder(holder: ScoreViewHolder, position: Int) {
        val row = rows[position]
        val englishName = row.student.englishName?.trim()?.takeIf { it.isNotBlank() }
        val legacyName = row.student.displayName?.trim()?.takeIf { it.isNotBlank() }
        val primaryName = englishName ?: legacyName ?: "Student ${row.student.studentId}"

        holder.tvName.text = primaryName
        // For example, "sara" shows "S".
        holder.tvInitial.text = primaryName.take(1).uppercase()
        // The second line shows the other name only when both names exist and differ beyond letter
        // case.
        if (englishName != null && legacyName != null && !legacyName.equals(englishName, ignoreCase = true)) {
            holder.tvSub.visibility = View.VISIBLE
            holder.tvSub.text = legacyName
        } else {
            holder.tvSub.visibility = View.GONE
        }

        holder.watcher?.let { old ->
            holder.etReading.removeTextChangedListener(old)
            holder.etListening.removeTextChangedListener(old)
            holder.etWriting.removeTextChangedListener(old)
            holder.etSpeaking.removeTextChangedListener(old)
        }
        holder.etReading.onFocusChangeListener = null
        holder.etListening.onFocusChangeListener = null
        holder.etWriting.onFocusChangeListener = null
        holder.etSpeaking.onFocusChangeListener = null

        val locked = row.locked
        val att = row.attStatus

        when {
            locked != null -> {
                holder.tvLockedBadge.visibility = View.VISIBLE
                holder.tvLockedBadge.text = "\u062b\u0628\u062a \u0634\u062f\u0647"
                holder.tvLockedBadge.setBackgroundColor(0xFFF3F4F6.toInt())
                holder.tvLockedBadge.setTextColor(0xFF6B7280.toInt())
                holder.tvTotal.visibility = View.VISIBLE
                // The label is out of 4 because each of the four skills is limited to 0-1.
                holder.tvTotal.text = "Total: ${JalaliDate.fmtScore(locked.total)} / 4"
                setScoreText(holder.etReading, locked.reading)
                setScoreText(holder.etListening, locked.listening)
                setScoreText(holder.etWriting, locked.writing)
                setScoreText(holder.etSpeaking, locked.speaking)
                // No watcher is attached in this branch, so the holder records none.
                setInputsEnabled(holder, false)
                holder.watcher = null
            }
            att != null -> {
                holder.tvLockedBadge.visibility = View.VISIBLE
                holder.tvTotal.visibility = View.GONE
                // The status is compared case-insensitively. Any value other than present or late,
                // including "absent", uses the third badge.
                when (att.lowercase()) {
                    "present" -> {
                        holder.tvLockedBadge.text = "\u062d\u0627\u0636\u0631"
                        holder.tvLockedBadge.setBackgroundColor(0xFFECFDF5.toInt())
                        holder.tvLockedBadge.setTextColor(0xFF059669.toInt())
                    }
                    "late" -> {
                        holder.tvLockedBadge.text = "\u062a\u0623\u062e\u06cc\u0631"
                        holder.tvLockedBadge.setBackgroundColor(0xFFFEF3C7.toInt())
                        holder.tvLockedBadge.setTextColor(0xFFD97706.toInt())
                    }
                    else -> {
                        holder.tvLockedBadge.text = "\u063a\u0627\u06cc\u0628"
                        holder.tvLockedBadge.setBackgroundColor(0xFFFEE2E2.toInt())
                        holder.tvLockedBadge.setTextColor(0xFFDC2626.toInt())
                    }
                }
                // Clears the fields; any typed values stay in inputs.
                setScoreText(holder.etReading, null)
                setScoreText(holder.etListening, null)
                setScoreText(holder.etWriting, null)
                setScoreText(holder.etSpeaking, null)
                setInputsEnabled(holder, false)
                holder.watcher = null
            }
            else -> {
                holder.tvLockedBadge.visibility = View.GONE
                holder.tvTotal.visibility = View.GONE
                setInputsEnabled(holder, true)

                // getOrPut creates the entry on first bind, so the watcher below updates this same
                // array.
                val arr = inputs.getOrPut(row.student.studentId) { arrayOf("", "", "", "") }
                // The watcher is already detached here, so these writes do not feed back into
                // inputs.
                setTextIfChanged(holder.etReading, arr[0])
                setTextIfChanged(holder.etListening, arr[1])
                setTextIfChanged(holder.etWriting, arr[2])
                setTextIfChanged(holder.etSpeaking, arr[3])

                val newWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        // Reads all four fields rather than only the changed one, so the array
                        // always mirrors the whole row. The captured row ties the watcher to this
                        // student until the next bind removes it.
                        val a = inputs[row.student.studentId] ?: arrayOf("", "", "", "")
                        a[0] = holder.etReading.text.toString()
                        a[1] = holder.etListening.text.toString()
                        a[2] = holder.etWriting.text.toString()
                        a[3] = holder.etSpeaking.text.toString()
                        inputs[row.student.studentId] = a
                    }
                }
                holder.etReading.addTextChangedListener(newWatcher)
                holder.etListening.addTextChangedListener(newWatcher)
                holder.etWriting.addTextChangedListener(newWatcher)
                holder.etSpeaking.addTextChangedListener(newWatcher)
                holder.watcher = newWatcher
                val focusListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        // The position is read at focus time rather than captured at bind, since
                        // rows can move. It is NO_POSITION while an update is pending.
                        val pos = holder.bindingAdapterPosition
                        if (pos != RecyclerView.NO_POSITION) {
                            onFieldFocused?.invoke(pos)
                        }
                    }
                }
                holder.etReading.onFocusChangeListener = focusListener
                holder.etListening.onFocusChangeListener = focusListener
                holder.etWriting.onFocusChangeListener = focusListener
                holder.etSpeaking.onFocusChangeListener = focusListener
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    private fun setScoreText(et: EditText, v: Double?) {
        // Null clears the field. Otherwise the formatted score has its Persian digits turned into
        // ASCII digits.
        et.setText(v?.let { JalaliDate.fmtScore(it).enPlain() } ?: "")
    }

    // Replaces Persian digits with ASCII digits.
    private fun String.enPlain(): String = buildString {
        for (ch in this@enPlain) {
            // Characters below the Persian zero give a negative d, and those after the nine give d
            // above 9. Either way the character is kept as is.
            val d = ch - '\u06F0'
            if (d in 0..9) append('0' + d) else append(ch)
        }
    }

    private fun Double.trimNum(): String = if (this % 1.0 == 0.0) this.toInt().toString() else this.toString()

    private fun setTextIfChanged(et: EditText, value: String) {
        // Skipping an equal value avoids the cursor and selection reset that setText causes.
        if (et.text.toString() != value) et.setText(value)
    }

    /**
     * Focus is disabled as well, so locked fields cannot take focus. They are also drawn faded at
     * 0.55 alpha.
     */
    private fun setInputsEnabled(holder: ScoreViewHolder, enabled: Boolean) {
        listOf(holder.etReading, holder.etListening, holder.etWriting, holder.etSpeaking)
            .forEach {
                it.isEnabled = enabled
                it.isFocusable = enabled
                it.isFocusableInTouchMode = enabled
                it.alpha = if (enabled) 1f else 0.55f
            }
    }

    /**
     * Looks up the views once per holder. watcher records the TextWatcher currently attached to
     * all four fields, so the next bind can remove it.
     */
    class ScoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView         = view.findViewById(R.id.tvStudentName)
        val tvSub: TextView          = view.findViewById(R.id.tvStudentSub)
        val tvInitial: TextView      = view.findViewById(R.id.tvStudentInitial)
        val tvLockedBadge: TextView  = view.findViewById(R.id.tvLockedBadge)
        val tvTotal: TextView        = view.findViewById(R.id.tvScoreTotal)
        val etReading: EditText      = view.findViewById(R.id.etReading)
        val etListening: EditText    = view.findViewById(R.id.etListening)
        val etWriting: EditText      = view.findViewById(R.id.etWriting)
        val etSpeaking: EditText     = view.findViewById(R.id.etSpeaking)
        val layoutInputs: View       = view.findViewById(R.id.layoutScoreInputs)
        var watcher: TextWatcher? = null
    }
}
