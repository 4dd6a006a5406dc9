/*
 * Binds each Course into an expandable card showing its title, term, class days and class time,
 * with report, attendance and join-online buttons. Only one card is open at a time; the open row
 * is tracked in expandedPosition, and a header tap rebinds the affected rows. Report and
 * attendance taps go to the caller's callbacks. The online link comes from the course, and staff
 * users get the teacher link first when one is set.
 */
package com.mivira.app.adapters

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivira.app.R
import com.mivira.app.TokenManager
import com.mivira.app.models.Course

class CoursesAdapter(
    private val items: List<Course>,
    private val onReportClick: (Course) -> Unit,
    private val actionButtonText: String? = null,
    private val showAttendanceButton: Boolean = false,
    private val onAttendanceClick: ((Course) -> Unit)? = null
) : RecyclerView.Adapter<CoursesAdapter.CourseViewHolder>() {

    /**
     * Adapter position of the single open card, or -1 when every card is collapsed.
     */
    private var expandedPosition = -1

    class CourseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvCourseTitle)
        val tvTerm: TextView = view.findViewById(R.id.tvCourseTerm)
        val tvDetails: TextView = view.findViewById(R.id.tvCourseDetails)
        val ivExpand: ImageView = view.findViewById(R.id.ivExpand)
        val llExpandable: LinearLayout = view.findViewById(R.id.llExpandable)
        val btnReport: View = view.findViewById(R.id.btnViewReport)
        val btnAttendance: View = view.findViewById(R.id.btnAttendance)
        val btnJoinOnline: View = view.findViewById(R.id.btnJoinOnline)
        val rlHeader: View = view.findViewById(R.id.rlHeader)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_course, parent, false)
        return CourseViewHolder(view)
    }

    override fun onBindViewHolder(holder: CourseViewHolder, position: Int) {
        val item = items[position]
        
        // Title
        holder.tvTitle.text = item.title.takeIf { !it.isNullOrBlank() && it != "null" } ?: "دوره آموزشی"
        
        // Term
        val term = item.term.takeIf { !it.isNullOrBlank() && it != "null" } ?: ""
        // A year of "N/A" is treated as missing, like blank or "null".
        val year = item.year.takeIf { !it.isNullOrBlank() && it != "null" && it != "N/A" } ?: ""
        // Trimming drops the stray space when term or year is empty, so both missing yields the
        // fallback label.
        holder.tvTerm.text = "$term $year".trim().ifEmpty { "ترم جاری" }
        
        // Days extraction
        val daysList = item.days
            ?.split(" - ", ",", "،")
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() && it != "null" && it != "false" }
            ?: emptyList()
        
        // Parts of days split on " - " or either comma style are rejoined with " - ", so "Sat,Mon"
        // shows "Sat - Mon"; if none are left, the raw value or the fallback is used.
        val daysStr = if (daysList.isNotEmpty()) daysList.joinToString(" - ")
                      else item.days.takeIf { !it.isNullOrBlank() && it != "null" && it != "false" } ?: "تعیین نشده"

        val startT = item.startTime.takeIf { !it.isNullOrBlank() && it != "null" && it != "false" }
        val endT = item.endTime.takeIf { !it.isNullOrBlank() && it != "null" && it != "false" }
        
        // With both times this shows "start تا end"; with only one, that time alone.
        val timeStr = when {
            startT != null && endT != null -> "$startT تا $endT"
            startT != null -> startT
            endT != null -> endT
            else -> "تعیین نشده"
        }
        
        holder.tvDetails.text = """
            📅 روزهای کلاس: $daysStr
            ⏰ ساعت: $timeStr
        """.trimIndent()

        // Expansion logic
        val isExpanded = position == expandedPosition
        holder.llExpandable.visibility = if (isExpanded) View.VISIBLE else View.GONE
        holder.ivExpand.rotation = if (isExpanded) 180f else 0f

        holder.rlHeader.setOnClickListener {
            val prev = expandedPosition
            // The isExpanded captured at bind time decides whether this tap closes the card or
            // opens it; the row must be rebound for the next tap to see the new state.
            expandedPosition = if (isExpanded) -1 else position
            // Both the previously open row and the new one are refreshed so the old card closes as
            // this one opens.
            notifyItemChanged(prev)
            notifyItemChanged(expandedPosition)
        }

        holder.btnReport.setOnClickListener { onReportClick(item) }
        if (actionButtonText != null) {
            // The custom label applies only when the report button is a TextView.
            if (holder.btnReport is TextView) {
                holder.btnReport.text = actionButtonText
            }
        }

        holder.btnAttendance.visibility = if (showAttendanceButton) View.VISIBLE else View.GONE
        // Without an onAttendanceClick callback, a tap does nothing.
        holder.btnAttendance.setOnClickListener { onAttendanceClick?.invoke(item) }

        // Any failure while reading the role is treated as a non-staff user.
        val isStaffView = try {
            val tm = TokenManager(holder.itemView.context)
            tm.getUserRole().isStaff()
        } catch (_: Exception) {
            false
        }

        val teacherLink = if (isStaffView) {
            item.teacherOnlineLink?.trim()?.takeIf { it.isNotBlank() && it != "null" }
        } else null

        val onlineLink = item.onlineLink?.trim()?.takeIf { it.isNotBlank() && it != "null" }
        // Only a link beginning with "http", in any case, shows the join button.
        val link = (teacherLink ?: onlineLink)?.takeIf { it.startsWith("http", ignoreCase = true) }

        if (link != null) {
            holder.btnJoinOnline.visibility = View.VISIBLE
            holder.btnJoinOnline.setOnClickListener {
                try {
                    val ctx = holder.itemView.context
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } catch (_: Exception) {
                }
            }
        } else {
            // The listener is cleared so a recycled holder cannot open a previous course's link.
            holder.btnJoinOnline.visibility = View.GONE
            holder.btnJoinOnline.setOnClickListener(null)
        }
    }

    override fun getItemCount() = items.size
}
