/*
 * Shows the user's courses in a list and routes each course's actions by the user's role. The
 * fragment observes the view model's course state and rebuilds the list adapter on each success,
 * then asks the view model to load courses. Staff users open a class screen from the action
 * button. Other users get an attendance button and a full-screen report dialog, which the view
 * model fills through its report state.
 */
package com.mivira.app.ui.courses

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivira.app.R
import com.mivira.app.StudentAttendanceActivity
import com.mivira.app.TeacherClassActivity
import com.mivira.app.TokenManager
import com.mivira.app.adapters.CoursesAdapter
import com.mivira.app.utils.Immersive

class CoursesFragment : Fragment() {

    private val viewModel: CoursesViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.view_courses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rv = view.findViewById<RecyclerView>(R.id.rvCourses)
        val progress = view.findViewById<ProgressBar>(R.id.pbCourses)
        // If reading the role throws anything, the user is treated as non-staff, so the student
        // actions are shown.
        val isStaff = try { TokenManager(requireContext()).getUserRole().isStaff() } catch (e: Exception) { false }

        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is CoursesUiState.Loading -> progress.visibility = View.VISIBLE
                is CoursesUiState.Success -> {
                    progress.visibility = View.GONE
                    // Every Success sets a new layout manager and adapter, so the list is replaced
                    // rather than updated in place.
                    rv.layoutManager = LinearLayoutManager(requireContext())
                    // Staff get a fixed action label and no attendance button; for other users the
                    // label is null and the attendance button is shown.
                    rv.adapter = CoursesAdapter(
                        items = state.courses,
                        onReportClick = { course ->
                            if (isStaff) openTeacherClass(course.classId, course.title)
                            else showReportDialog(course.classId)
                        },
                        actionButtonText = if (isStaff) "لیست دانش‌آموزان و ثبت نمره" else null,
                        showAttendanceButton = !isStaff,
                        onAttendanceClick = { course ->
                            openStudentAttendance(course.classId, course.title)
                        }
                    )
                }
                is CoursesUiState.Error -> {
                    progress.visibility = View.GONE
                    // The spinner is hidden, and any list from an earlier Success stays on screen
                    // under the short toast.
                    Toast.makeText(requireContext(), state.message, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Observed without handling here; showReportDialog attaches the observer that reacts to results
        viewModel.reportState.observe(viewLifecycleOwner) { }

        // This runs each time the view is created, after the observer is attached, so the state it
        // produces reaches the observer.
        viewModel.loadCourses()
    }

    private fun openTeacherClass(classId: Long, title: String?) {
        // The status comes from the course with the matching id in the current Success list; if
        // the state is not Success or no course matches, null is sent as the extra.
        val status = try {
            (viewModel.uiState.value as? CoursesUiState.Success)
                ?.courses?.firstOrNull { it.classId == classId }?.status
        } catch (e: Exception) { null }
        val i = Intent(requireContext(), TeacherClassActivity::class.java)
        i.putExtra("class_id", classId)
        i.putExtra("class_title", title)
        i.putExtra("class_status", status)
        startActivity(i)
    }

    private fun openStudentAttendance(classId: Long, title: String?) {
        val i = Intent(requireContext(), StudentAttendanceActivity::class.java)
        i.putExtra("class_id", classId)
        i.putExtra("class_title", title)
        startActivity(i)
    }

    private fun showReportDialog(classId: Long) {
        // The dialog's views are looked up on this inflated layout, which the result observer
        // below also uses.
        val reportView = LayoutInflater.from(requireContext()).inflate(R.layout.view_report_viewer, null)
        val dialog = Dialog(requireContext(), R.style.FullScreenDialogTheme)
        dialog.setContentView(reportView)
        dialog.show()
        Immersive.applyToDialog(dialog)

        reportView.findViewById<View>(R.id.btnCloseViewer)?.setOnClickListener { dialog.dismiss() }

        viewModel.fetchReport(classId)
        viewModel.reportState.observe(viewLifecycleOwner) { result ->
            result.onSuccess { card ->
                val reportRoot = reportView.findViewById<View>(R.id.llReportRoot)
                // The view is filled only if the report root exists, and the download button then
                // saves that same filled view as an image.
                reportRoot?.let { root ->
                    ReportCardHelper.fillReportView(requireContext(), root, card)
                    reportView.findViewById<View>(R.id.btnDownloadReport)
                        ?.setOnClickListener { ReportCardHelper.saveViewAsImage(requireContext(), root) }
                }
            }
            // On failure an open dialog is closed, and the toast shows the error message or a
            // fixed fallback text when the message is null.
            result.onFailure { e ->
                if (dialog.isShowing) dialog.dismiss()
                Toast.makeText(requireContext(), e.message ?: "کارنامه هنوز صادر نشده است", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
