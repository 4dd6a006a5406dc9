/*
 * Builds the dashboard screen and picks one of two layouts from the stored user role. For staff it
 * hides the student cards, fills three counters from the chat-group repository, the local chat
 * database and the notices API, and opens goal pickers in dialogs. For everyone else it observes
 * the activity-scoped view model's dashboard and score states, asks it to load both, and renders
 * the score card, chart and skills list. The fields progressExpanded, hasProgressData and
 * showGeneralStatus link renderDashboard with the header tap, and applyProgressVisibility reads
 * all three. The dictionary and library banners are wired for both roles before the role branch.
 */
package com.mivira.app.ui.dashboard

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.toColorInt
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.mivira.app.ApiClient
import com.mivira.app.AuthExpiredException
import com.mivira.app.LibraryActivity
import com.mivira.app.LoginActivity
import com.mivira.app.R
import com.mivira.app.TeacherGoals
import com.mivira.app.TeacherGoalsActivity
import com.mivira.app.TokenManager
import com.mivira.app.UserRole
import com.mivira.app.adapters.SkillsAdapter
import com.mivira.app.chat.AppDatabase
import com.mivira.app.data.MiviRaRepository
import com.mivira.app.dictionary.DictionaryActivity
import com.mivira.app.dictionary.DictionaryRepository
import com.mivira.app.models.Course
import com.mivira.app.models.DashboardData
import com.mivira.app.utils.AppLog
import com.mivira.app.utils.Immersive
import com.mivira.app.utils.JalaliDate

import kotlinx.coroutines.launch

/**
 * Dashboard screen.
 *
 * Students see the "my scores" card, the progress chart and the skills list,
 * all fed by [DashboardViewModel]. Staff users see class, unread and notice
 * counts and the teacher goals card instead.
 */
class DashboardFragment : Fragment() {

    /**
     * Scoped to the host activity through activityViewModels, so the same instance and its loaded
     * state outlive this fragment's view being recreated.
     */
    private val viewModel: DashboardViewModel by activityViewModels()

    // Track if section is expanded
    private var progressExpanded: Boolean = false

    // Track if there's meaningful data
    private var hasProgressData: Boolean = false
    /**
     * Set by renderDashboard only when the skills list is non-empty and every skill's level equals
     * Excellent ignoring case. applyProgressVisibility also needs the section to be expanded with
     * chart data before it shows the general status card.
     */
    private var showGeneralStatus: Boolean = false

    /**
     * Inflates without attaching to the container, leaving attachment to the fragment manager. All
     * view wiring happens in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.view_dashboard, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvWelcomeUser = view.findViewById<TextView>(R.id.tvWelcomeUser)
        val tvUserSubMessage = view.findViewById<TextView>(R.id.tvUserSubMessage)
        val btnLogout = view.findViewById<View>(R.id.btnDashboardLogout)

        // The display name is read once here, so the greeting does not change while this view
        // exists.
        tvWelcomeUser.text = "خوش آمدید، ${viewModel.getDisplayName()}"
        // Calls the view model's logout first, then opens the login screen and finishes the host
        // activity so Back cannot return to the dashboard.
        btnLogout.setOnClickListener {
            viewModel.logout()
            startActivity(Intent(requireContext(), LoginActivity::class.java))
            requireActivity().finish()
        }

        // Dictionary banner uses a local repository instance for its download state.
        setupDictionaryBanner(view)
        
        // Library banner
        setupLibraryBanner(view)

        // Check if user is staff (Teacher or Manager)
        val isStaff = try { TokenManager(requireContext()).getUserRole().isStaff() } catch (e: Exception) { false }

        // Any exception while reading the role counts as non-staff, so a failed read falls through
        // to the student layout.
        if (isStaff) {
            // Show teacher stats overview - hide all student-specific cards
            val teacherRole = try { TokenManager(requireContext()).getUserRole() } catch (e: Exception) { UserRole.TEACHER }
            // A second role read falls back to TEACHER on failure, so only a role equal to MANAGER
            // gets the manager subtitle.
            tvUserSubMessage.text = if (teacherRole == UserRole.MANAGER)
                "پنل مدیریت — همه کلاس\u200cها و اهداف"
            else
                "پنل مدیریت کلاس\u200cهای شما"
            // Nullable lookups mean a layout without one of these ids is skipped instead of
            // crashing.
            view.findViewById<View?>(R.id.cardProgressChart)?.visibility = View.GONE
            view.findViewById<View?>(R.id.cardGeneralStatus)?.visibility = View.GONE
            view.findViewById<View?>(R.id.tvSkillsTitle)?.visibility = View.GONE
            view.findViewById<View?>(R.id.rvSkills)?.visibility = View.GONE
            view.findViewById<View?>(R.id.progressChart)?.visibility = View.GONE
            view.findViewById<View?>(R.id.layoutTeacherStats)?.visibility = View.VISIBLE
            // The counters load asynchronously. Because of the return below, the uiState and
            // myScores observers are never registered for staff, so nothing renders into the
            // hidden student cards.
            loadTeacherStats(view)
            // Teacher goals (learning objectives)
            setupTeacherGoals(view)
            return
        }

        // Only the Success state is rendered. Other states leave the earlier content and
        // visibility as they were.
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            if (state is DashboardUiState.Success) {
                renderDashboard(view, state.data)
            }
        }
        // Observers are attached before loading so the result reaches this view. LiveData also
        // replays its latest value to a new observer, so a state the shared view model already
        // holds renders at once.
        viewModel.loadDashboard()

        // Daily scores
        viewModel.myScores.observe(viewLifecycleOwner) { state ->
            renderDailyScoreCard(view, state)
        }
        // onResume calls this again after the view is created, and again on every later return to
        // the screen.
        viewModel.loadMyScores()

        // Setup expandable section toggle
        val llProgressHeader = view.findViewById<View?>(R.id.llProgressHeader)
        // Each tap flips the expanded flag and reapplies visibility. Before renderDashboard has
        // run, hasProgressData is false, so a tap only rotates the chevron.
        llProgressHeader?.setOnClickListener {
            progressExpanded = !progressExpanded
            applyProgressVisibility(view)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the student's scores whenever the fragment resumes. Staff are skipped because
        // their score card is never observed, and a failure reading the role silently skips the
        // refresh.
        try {
            val role = TokenManager(requireContext()).getUserRole()
            
            // Only refresh scores if it's NOT a staff user
            if (!role.isStaff()) {
                viewModel.loadMyScores()
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    // ─── Render daily score card ───────────────────────────────────────────
    private fun renderDailyScoreCard(view: View, state: MyScoresUi) {
        // Returns without doing anything if the layout has no score card.
        val card = view.findViewById<View?>(R.id.layoutDailyScoreCard) ?: return
        when (state) {
            // Idle and Hidden both collapse the whole card, including its title.
            MyScoresUi.Idle, MyScoresUi.Hidden -> {
                card.visibility = View.GONE
            }
            is MyScoresUi.Data -> {
                val entries = state.list
                card.visibility = View.VISIBLE
                val content = view.findViewById<View>(R.id.layoutDailyScoreContent)
                val empty   = view.findViewById<TextView>(R.id.tvDailyScoreEmpty)

                // An empty list still shows the card, with the empty message. It clears the date
                // and head text so values from an earlier Data state do not remain.
                if (entries.isEmpty()) {
                    content.visibility = View.GONE
                    empty.visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.tvDailyScoreTitle).text =
                        "آخرین دستاوردها"
                    view.findViewById<TextView>(R.id.tvDailyScoreDate).text = ""
                    view.findViewById<TextView>(R.id.tvDailyScoreHead).text = ""
                    return
                }

                content.visibility = View.VISIBLE
                empty.visibility = View.GONE

                view.findViewById<TextView>(R.id.tvDailyScoreTitle).text = "آخرین دستاوردها"

                // Prefer the first score for today; otherwise the latest by date.
                val todayKey = JalaliDate.today().key
                // Entries match only by exact string equality with JalaliDate.today().key, so
                // their date field must use the same key format.
                val todays = entries.filter { it.date == todayKey }
                // Example: with two entries dated today and one dated yesterday, the first of
                // today's two is shown and the label gains " (+1)". With no entry for today, the
                // greatest date string wins, which is the latest only if keys sort as text in date
                // order; a null date compares as empty and loses. The !! cannot fail because an
                // empty list returned earlier.
                val latest = if (todays.isNotEmpty()) {
                    todays.first()
                } else {
                    entries.maxByOrNull { it.date ?: "" }
                }!!
                // Date label in slash format.
                val dateLabel = latest.date?.trim().orEmpty().let { d ->
                    if (d.isBlank()) "" else (JalaliDate.slashKey(d) ?: "")
                }
                // Blank or missing class titles and dates are dropped from the label, so no stray
                // separator is left.
                val classTitle = latest.classTitle?.trim()?.takeIf { it.isNotBlank() }
                val more = if (todays.size > 1) " (+${todays.size - 1})" else ""
                // Example: title "A1", a date that converts to slash form, and two more entries
                // today give "A1 • <date> (+2)". With neither title nor date, only the suffix is
                // left.
                view.findViewById<TextView>(R.id.tvDailyScoreDate).text =
                    listOfNotNull(classTitle, dateLabel.takeIf { it.isNotBlank() })
                        .joinToString(" • ") + more
                // The head shows total against a fixed maximum of 4. total has no null fallback,
                // while the four skill values below show 0 when missing.
                view.findViewById<TextView>(R.id.tvDailyScoreHead).text =
                    "${JalaliDate.fmtScore(latest.total)} از 4"
                view.findViewById<TextView>(R.id.tvDailyR).text =
                    JalaliDate.fmtScore(latest.reading ?: 0.0)
                view.findViewById<TextView>(R.id.tvDailyL).text =
                    JalaliDate.fmtScore(latest.listening ?: 0.0)
                view.findViewById<TextView>(R.id.tvDailyW).text =
                    JalaliDate.fmtScore(latest.writing ?: 0.0)
                view.findViewById<TextView>(R.id.tvDailyS).text =
                    JalaliDate.fmtScore(latest.speaking ?: 0.0)
            }
        }
    }

    // ─── Render teacher stats ───────────────────────────────────────────────
    private fun loadTeacherStats(view: View) {
        // Fills the three staff counters in one coroutine tied to the view lifecycle, so it is
        // cancelled when the view is destroyed. Each counter fades in over 300 ms, with start
        // delays of 0, 100 and 200 ms, so they appear one after another.
        val tvClasses = view.findViewById<TextView>(R.id.tvTeacherClassesCount)
        val tvUnread = view.findViewById<TextView>(R.id.tvTeacherUnreadCount)
        val tvNotices = view.findViewById<TextView>(R.id.tvTeacherNoticesCount)

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // context is null once the fragment is detached; the coroutine then stops without
                // touching views.
                val ctx = context ?: return@launch
                val tokenMgr = TokenManager(ctx)
                val token = tokenMgr.getValidToken()
                // With no usable token, all three counters show 0 and no request is made.
                if (token.isNullOrBlank()) {
                    tvClasses.text = "0"
                    tvUnread.text = "0"
                    tvNotices.text = "0"
                    return@launch
                }

                val repo = MiviRaRepository(ctx)
                val db = AppDatabase.get(ctx)
                val dao = db.chatDao()

                // Load classes using repository
                val classes = try {
                    // Expired auth and other errors are both logged and treated as no classes, so
                    // the counters still show, with 0 classes and 0 unread.
                    repo.fetchActiveChatGroups(token, tokenMgr.getUserRole())
                } catch (e: AuthExpiredException) {
                    AppLog.e("DashboardTeacher", "token expired", e)
                    null
                } catch (e: Exception) {
                    AppLog.e("DashboardTeacher", "fetch groups error", e)
                    null
                }

                val classesCount = classes?.size ?: 0
                tvClasses.text = "$classesCount"
                tvClasses.alpha = 0f
                tvClasses.animate().alpha(1f).setDuration(300).start()

                // Sum unread counts across all classes
                var totalUnread = 0
                // Unread counts come from the local chat database per classId. A failing lookup
                // for one class adds nothing but does not stop the others; for example, classes
                // with 3 unread, a failed lookup and 2 unread show 5.
                classes?.forEach { course ->
                    try {
                        totalUnread += dao.getUnreadCount(course.classId)
                    } catch (_: Exception) {}
                }

                tvUnread.text = "$totalUnread"
                tvUnread.alpha = 0f
                tvUnread.animate().alpha(1f).setDuration(300).setStartDelay(100).start()

                // Load notices count
                val notices = try {
                    // Errors from the notices fetch are swallowed and shown as 0.
                    ApiClient.fetchNotices(
                        token = token
                    )
                } catch (_: Exception) {
                    null
                }

                tvNotices.text = "${notices?.size ?: 0}"
                tvNotices.alpha = 0f
                tvNotices.animate().alpha(1f).setDuration(300).setStartDelay(200).start()
            } catch (e: Exception) {
                // The outer catch only logs, leaving any counter not yet set at its layout value.
                AppLog.e("DashboardTeacher", "loadTeacherStats error", e)
            }
        }
    }

    // ─── Render dashboard ──────────────────────────────────────────────────
    private fun renderDashboard(view: View, data: DashboardData) {
        val chart     = view.findViewById<LineChart>(R.id.progressChart)
        val rvSkills  = view.findViewById<RecyclerView>(R.id.rvSkills)

        // Filter out zero-score data points from chart
        val filteredChart = data.progressChart.filter { it.score > 0 }
        // Points with a score of 0 or less are dropped first, so a history of only zero scores
        // counts as no progress data and stays hidden even when expanded. Example: scores 0, 45,
        // 60 become a two-point chart.
        val hasChartData = filteredChart.isNotEmpty()

        // Show general status only when there are skills and all are rated Excellent
        val allExcellent = data.skills.all { it.level.equals("Excellent", ignoreCase = true) }

        hasProgressData = hasChartData
        // all() is true for an empty list, so the isNotEmpty check is what keeps an empty skills
        // list from showing the general status card.
        showGeneralStatus = allExcellent && data.skills.isNotEmpty()

        // Update data.progressChart with filtered data
        val dataWithFiltered = data.copy(progressChart = filteredChart)

        // The chart gets a copy holding only the filtered points, so x positions and term labels
        // both come from the filtered list and stay aligned.
        setupChart(chart, dataWithFiltered)

        // A new adapter is built on every Success render. Skills are passed unfiltered.
        rvSkills.layoutManager = LinearLayoutManager(requireContext())
        rvSkills.adapter       = SkillsAdapter(data.skills)

        // Apply visibility based on expanded state and data availability
        applyProgressVisibility(view)
    }

    // Apply visibility to chart, skills, and general status card
    private fun applyProgressVisibility(view: View) {
        // The chart, skills title and list show only when the section is expanded and data exists,
        // so an empty history stays hidden even after a tap. The general status card also needs
        // showGeneralStatus.
        val shouldShowActive = progressExpanded && hasProgressData

        // setupChart may have made the chart VISIBLE. This line runs after it and overrides that
        // with the expanded state.
        view.findViewById<LineChart?>(R.id.progressChart)?.visibility =
            if (shouldShowActive) View.VISIBLE else View.GONE
        view.findViewById<View?>(R.id.tvSkillsTitle)?.visibility =
            if (shouldShowActive) View.VISIBLE else View.GONE
        view.findViewById<View?>(R.id.rvSkills)?.visibility =
            if (shouldShowActive) View.VISIBLE else View.GONE

        // Show/hide general status card
        view.findViewById<View?>(R.id.cardGeneralStatus)?.visibility =
            if (shouldShowActive && showGeneralStatus) View.VISIBLE else View.GONE

        // Rotate chevron arrow (0° collapsed, 180° expanded)
        val arrow = view.findViewById<ImageView?>(R.id.ivProgressExpand)
        // The chevron follows progressExpanded alone, so it turns even when there is no data to
        // show.
        arrow?.animate()
            ?.rotation(if (progressExpanded) 180f else 0f)
            ?.setDuration(250)
            ?.start()
    }

    // ─── Teacher Goals ───────────────────────────────────────────────────────
    // Teachers see class list and tap a class to view its goals
    // Managers see all levels and can tap any level to view goals

    private fun setupTeacherGoals(view: View) {
        // The role is read again on each tap instead of being captured at setup. A failed read
        // gives UNKNOWN, which takes the teacher path.
        view.findViewById<View?>(R.id.cardTeacherGoals)
            ?.setOnClickListener {
                // Get current user role from TokenManager
                val currentRole = try {
                    TokenManager(requireContext()).getUserRole()
                } catch (e: Exception) {
                    UserRole.UNKNOWN
                }

                when (currentRole) {
                    UserRole.MANAGER -> {
                        // Manager: show all levels (no class dependency)
                        showGoalsLevelPicker(requireContext())
                    }
                    else -> {
                        // Teacher: load their classes and show class picker
                        viewLifecycleOwner.lifecycleScope.launch {
                            // Any failure in the teacher path is swallowed silently, so a tap may
                            // show nothing.
                            try {
                                // requireContext throws if the fragment has been detached by now;
                                // the surrounding catch absorbs that.
                                val ctx = requireContext()
                                val tokenMgr = TokenManager(ctx)
                                val token = tokenMgr.getValidToken()

                                if (token.isNullOrBlank()) {
                                    Toast.makeText(ctx, "نشست منقضی شده", Toast.LENGTH_SHORT).show()
                                    return@launch
                                }

                                val repo = MiviRaRepository(ctx)
                                val classes = try {
                                    repo.fetchActiveChatGroups(token, tokenMgr.getUserRole())
                                } catch (_: Exception) {
                                    null
                                }

                                // A failed fetch and an empty result both show the same
                                // no-active-classes message.
                                if (classes.isNullOrEmpty()) {
                                    Toast.makeText(ctx, "کلاس فعالی نداری", Toast.LENGTH_SHORT).show()
                                    return@launch
                                }

                                // Keeps classes whose status is null or the in-progress value. If
                                // that removes every class, the full list is used instead, so the
                                // picker is never empty.
                                val activeClasses = classes.filter {
                                    it.status == null || it.status == "در حال برگزاری"
                                }.ifEmpty { classes }

                                showGoalsClassPicker(ctx, activeClasses)
                            } catch (_: Exception) {}
                        }
                    }
                }
            }
    }

    // ─── Manager: level picker (no class dependency) ──────────────────────────
    // Managers can view any level's goals without needing to be assigned to classes
    private fun showGoalsLevelPicker(ctx: Context) {
        // Reuses the class-picker dialog layout with its own title and subtitle. It adds one row
        // for each entry of TeacherGoals.ALL_GOALS, with each entry split into a display title and
        // an asset path.
        val dlg = Dialog(ctx).apply {
            setContentView(R.layout.dialog_goals_classes)
            // A transparent window background means only the layout's own background shows.
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        dlg.findViewById<TextView?>(R.id.tvGoalsDialogTitle)?.text = "همه اهداف"
        dlg.findViewById<TextView?>(R.id.tvGoalsDialogSub)?.text = "یک سطح رو انتخاب کن"

        val container = dlg.findViewById<LinearLayout>(R.id.llGoalsClassList)
        val inflater = LayoutInflater.from(ctx)
        val emojis = listOf("📚","🎨","🎂","🏠","🌳","🦁","🔬","🧸")

        TeacherGoals.ALL_GOALS.forEachIndexed { idx, (displayTitle, assetPath) ->
            val row = inflater.inflate(R.layout.item_goals_class, container, false)
            row.findViewById<TextView>(R.id.tvGoalsClassTitle).text = displayTitle
            row.findViewById<TextView>(R.id.tvGoalsClassSub).text = "مشاهده اهداف"
            // Icons cycle through the eight emojis by index modulo 8, so the ninth row reuses the
            // first.
            row.findViewById<TextView>(R.id.tvGoalsClassIcon).text = emojis[idx % emojis.size]
            // Dismisses the dialog before launching. The goals screen gets only the asset path and
            // title, with no class extras.
            row.setOnClickListener {
                dlg.dismiss()
                // Manager: open goals without class context
                val intent = Intent(ctx, TeacherGoalsActivity::class.java).apply {
                    putExtra("goal_asset", assetPath)
                    putExtra("goal_title", displayTitle)
                }
                startActivity(intent)
            }
            container.addView(row)
        }

        dlg.findViewById<View?>(R.id.btnGoalsClassesClose)
            ?.setOnClickListener { dlg.dismiss() }

        dlg.show()
        Immersive.applyToDialog(dlg)
    }

    // ─── Teacher: class picker (based on assigned classes) ────────────────────
    // Teachers see only their classes and can view goals for each class
    private fun showGoalsClassPicker(ctx: Context, classes: List<Course>) {
        // Unlike the level picker, this keeps the layout's own title and subtitle text.
        val dlg = Dialog(ctx).apply {
            setContentView(R.layout.dialog_goals_classes)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }

        val container = dlg.findViewById<LinearLayout>(R.id.llGoalsClassList)
        val inflater = LayoutInflater.from(ctx)
        val emojis = listOf("📚","🎨","🎂","🏠","🌳","🦁","🔬","🧸")

        classes.forEachIndexed { idx, c ->
            val row = inflater.inflate(R.layout.item_goals_class, container, false)
            // A null title falls back to a label built from classId.
            row.findViewById<TextView>(R.id.tvGoalsClassTitle).text =
                c.title ?: "کلاس ${c.classId}"
            row.findViewById<TextView>(R.id.tvGoalsClassSub).text = "مشاهده اهداف"
            row.findViewById<TextView>(R.id.tvGoalsClassIcon).text = emojis[idx % emojis.size]
            row.setOnClickListener {
                dlg.dismiss()
                // Teacher: open goals with class context
                val intent = Intent(ctx, TeacherGoalsActivity::class.java).apply {
                    // The goals screen gets the class id, title and status. Title and status may
                    // be null here.
                    putExtra("class_id", c.classId)
                    putExtra("class_title", c.title)
                    putExtra("class_status", c.status)
                }
                startActivity(intent)
            }
            container.addView(row)
        }

        dlg.findViewById<View?>(R.id.btnGoalsClassesClose)
            ?.setOnClickListener { dlg.dismiss() }

        dlg.show()
        Immersive.applyToDialog(dlg)
    }

    // ─── Library banner ────────────────────────────────────────────────────
    private fun setupLibraryBanner(view: View) {
        // If the layout has no library card, nothing is wired.
        view.findViewById<View?>(R.id.cardLibraryBanner)?.setOnClickListener {
            startActivity(Intent(requireContext(), LibraryActivity::class.java))
        }
    }

    // ─── Dictionary banner ─────────────────────────────────────────────────
    private fun setupDictionaryBanner(view: View) {
        val ctx = requireContext()
        // The repository instance is local to this method and is captured by every listener below.
        val repo = DictionaryRepository(ctx)
        val cardBanner = view.findViewById<View>(R.id.cardDictionaryBanner)
        val grayOverlay = view.findViewById<View>(R.id.viewBannerGrayOverlay)
        val btnDownload = view.findViewById<View>(R.id.btnBannerDownload)
        val pbDownload = view.findViewById<View>(R.id.pbBannerDownload)
        val tvStatus = view.findViewById<TextView>(R.id.tvBannerStatus)
        val ivAction = view.findViewById<ImageView>(R.id.ivBannerAction)
        val ivBackground = view.findViewById<ImageView>(R.id.ivBannerImage)

        // Re-reads repo.isReady() and replaces both click listeners on each call, so repeated
        // calls do not stack handlers.
        fun refreshBannerState() {
            val ready = repo.isReady()
            if (ready) {
                grayOverlay.visibility = View.GONE
                ivBackground.alpha = 1f
                btnDownload.visibility = View.GONE
                pbDownload.visibility = View.GONE
                tvStatus.visibility = View.GONE
                ivAction.setImageResource(R.drawable.ic_arrow_forward)
                // Clicking banner launches dictionary
                cardBanner.setOnClickListener {
                    startActivity(Intent(requireContext(), DictionaryActivity::class.java))
                }
                // Removes the download handler that was set while the dictionary was not ready.
                btnDownload.setOnClickListener(null)
            } else {
                grayOverlay.visibility = View.VISIBLE
                ivBackground.alpha = 0.6f
                btnDownload.visibility = View.VISIBLE
                pbDownload.visibility = View.GONE
                tvStatus.visibility = View.VISIBLE
                // The size shown is fixed text, not read from the repository.
                tvStatus.text = "Tap to download • 12.6MB"
                ivAction.setImageResource(R.drawable.ic_download)
                // Banner not ready - prevent launch, only download allowed
                cardBanner.setOnClickListener {
                    Toast.makeText(requireContext(), "ابتدا دانلود را بزنید", Toast.LENGTH_SHORT).show()
                }
                // The button hides as soon as the download starts, so it cannot be tapped again
                // while this download runs.
                btnDownload.setOnClickListener {
                    // Start download
                    btnDownload.visibility = View.GONE
                    pbDownload.visibility = View.VISIBLE
                    tvStatus.text = "Downloading... 0%"
                    // Runs in the fragment's lifecycleScope, not the view's. Progress callbacks
                    // are posted to the view, so text updates run on the main thread whichever
                    // thread ensureDownloaded calls back on.
                    lifecycleScope.launch {
                        val result = repo.ensureDownloaded { pct: Int ->
                            view.post { tvStatus.text = "Downloading... $pct%" }
                        }
                        // On success the banner state is read again through isReady. On failure
                        // only the download controls are restored, for a retry.
                        if (result.isSuccess) {
                            Toast.makeText(requireContext(), "Dictionary ready!", Toast.LENGTH_SHORT).show()
                            refreshBannerState()
                        } else {
                            pbDownload.visibility = View.GONE
                            btnDownload.visibility = View.VISIBLE
                            tvStatus.text = "Download failed, tap to retry"
                            Toast.makeText(requireContext(), "خطا در دانلود", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

        refreshBannerState()
        
        // Refresh state when the view is attached to the window
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Each time the view attaches again, readiness is re-read, so a download that finished
            // elsewhere shows when the view returns to a window.
            override fun onViewAttachedToWindow(v: View) { refreshBannerState() }
            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    // ─── Progress chart setup ──────────────────────────────────────────────
    private fun setupChart(chart: LineChart, data: DashboardData) {
        // An empty list hides the chart. renderDashboard passes only positive scores, so this also
        // covers histories that are all zero.
        if (data.progressChart.isEmpty()) {
            chart.visibility = View.GONE
            return
        }
        chart.visibility = View.VISIBLE

        // Each x value is the point's list index, and the point itself is attached as the entry's
        // data.
        val entries = data.progressChart.mapIndexed { index, point ->
            Entry(index.toFloat(), point.score.toFloat(), point)
        }

        val dataSet = LineDataSet(entries, "نمره").apply {
            // The line, circles and highlight share one green. The fill fades from a translucent
            // form of that green to transparent, from top to bottom.
            color             = "#10B981".toColorInt()
            setCircleColor(color)
            lineWidth         = 3.5f
            circleRadius      = 6f
            setDrawCircleHole(true)
            circleHoleRadius  = 3f
            setDrawValues(true)
            valueTextSize     = 11f
            valueTextColor    = "#6B7280".toColorInt()
            mode              = LineDataSet.Mode.CUBIC_BEZIER
            setDrawFilled(true)
            fillDrawable      = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf("#5010B981".toColorInt(), Color.TRANSPARENT)
            )
            highLightColor     = color
            setDrawHorizontalHighlightIndicator(false)
            setDrawVerticalHighlightIndicator(true)
        }

        chart.data = LineData(dataSet)
        chart.description.isEnabled = false
        chart.legend.isEnabled      = false
        // Forced to left-to-right so the earliest point sits on the left even in a right-to-left
        // layout.
        chart.layoutDirection       = View.LAYOUT_DIRECTION_LTR

        chart.xAxis.apply {
            position       = XAxis.XAxisPosition.BOTTOM
            // Labels are indexed by the same list as the entries. Each joins the term and an
            // optional year with a space; a null year gives the term alone.
            valueFormatter = IndexAxisValueFormatter(
                data.progressChart.map { point ->
                    val termYear = point.year?.let { " $it" } ?: ""
                    "${point.term}$termYear"
                }
            )
            setDrawGridLines(false)
            granularity    = 1f
            textColor      = "#6B7280".toColorInt()
            labelRotationAngle = -30f
            yOffset        = 10f
            // Forcing one label per point with granularity 1 keeps each label under its point.
            setLabelCount(data.progressChart.size, true)
        }

        chart.axisLeft.apply {
            // The Y axis is fixed at 0 to 100. Six forced labels give steps of 20.
            axisMaximum    = 100f
            axisMinimum    = 0f
            setDrawGridLines(true)
            gridColor      = "#15000000".toColorInt()
            textColor      = "#9CA3AF".toColorInt()
            setLabelCount(6, true)
        }
        chart.axisRight.isEnabled = false

        chart.apply {
            isTouchEnabled = true
            // Touch stays on for highlighting, while scaling and pinch zoom are off.
            setScaleEnabled(false)
            setPinchZoom(false)
            // The extra bottom offset leaves room for the x labels rotated by 30 degrees.
            setExtraBottomOffset(25f)
            animateY(1200)
            invalidate()
        }
    }
}
