/*
 * Tests MainActivity's courses and notices tabs, the report-card dialog and its fill helper, and
 * the tuition screen. The tab helper resets the app, signs in and opens MainActivity on a tab
 * through the "open_tab" extra. The rows helper waits until both the adapter and the laid-out
 * children reach the expected count. The started helper pops the next intent from the shadow
 * application, so each click is followed by exactly one read. The answering wrapper runs a block
 * while a given path returns a set status and body.
 */
package com.mivira.app

import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.MediaStore
import android.text.Spannable
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivira.app.models.FullReportCard
import com.mivira.app.ui.courses.ReportCardHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The courses and notices tabs, the report card and the tuition screen, against the school stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp") // every notice row on screen
class CoursesJobsTest {

    private val server = StandIn.school()
    private val app = RuntimeEnvironment.getApplication()

    /** MainActivity signed in as [user], opened on [tab] (1 courses, 3 notices). */
    private fun tab(user: String, tab: Int): MainActivity {
        // Resetting the app before each sign-in lets one test open the tab as several users.
        freshAppSingletons()
        StandIn.signIn(user)
        val intent = Intent(app, MainActivity::class.java).putExtra("open_tab", tab)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** The laid-out rows of [list] once it holds [count] of them. */
    private fun rows(list: RecyclerView, count: Int): List<View> {
        // The adapter count alone is not enough. Children must also be laid out, or getChildAt
        // would return null.
        waitUntil { list.adapter?.itemCount == count && list.childCount == count }
        return (0 until count).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so a second call yields the
     * next launch or null.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun coursesListOpensClassLinksAttendanceAndTheTeachersClass() {
        val student = tab("sara", 1)
        val list = student.findViewById<RecyclerView>(R.id.rvCourses)
        // The student has two classes, and the first is the ongoing one.
        val row = rows(list, 2)[0]
        assertEquals("Everybody Up Ch 3-4" to "پاییز 1403", row.text(R.id.tvCourseTitle) to row.text(R.id.tvCourseTerm))
        assertTrue(row.text(R.id.tvCourseDetails).contains("16:00 تا 17:30"))
        // Rows start collapsed, with the links and buttons hidden.
        assertFalse(row.shown(R.id.llExpandable))
        row.findViewById<View>(R.id.rlHeader).performClick()
        waitUntil { list.getChildAt(0).shown(R.id.llExpandable) }
        // Child 0 is read again after the expand, so the clicks go to the view the list now shows.
        val open = list.getChildAt(0)
        open.findViewById<View>(R.id.btnJoinOnline).performClick()
        // Join opens the class link with ACTION_VIEW.
        started().let { assertEquals(Intent.ACTION_VIEW to "https://meet.school.test/c101", it.action to it.dataString) }
        open.findViewById<View>(R.id.btnAttendance).performClick()
        started().let {
            assertEquals(StudentAttendanceActivity::class.java.name, it.component!!.className)
            // These are the same extras the attendance screen expects in ClassRecordsJobsTest.
            assertEquals(101L to "Everybody Up Ch 3-4", it.getLongExtra("class_id", 0) to it.getStringExtra("class_title"))
        }

        val teacher = tab("maryam", 1)
        val staffRow = rows(teacher.findViewById<RecyclerView>(R.id.rvCourses), 1)[0] // the ended class 95 is left out
        // Staff rows hide attendance and relabel the report button for the roster and scoring.
        assertFalse(staffRow.shown(R.id.btnAttendance))
        assertEquals("لیست دانش‌آموزان و ثبت نمره", staffRow.text(R.id.btnViewReport))
        staffRow.findViewById<View>(R.id.btnJoinOnline).performClick()
        // The teacher's join link is the class link with an added host parameter.
        assertEquals("https://meet.school.test/c101?host=1", started().dataString)
        staffRow.findViewById<View>(R.id.btnViewReport).performClick()
        started().let {
            assertEquals(TeacherClassActivity::class.java.name, it.component!!.className)
            assertEquals(101L, it.getLongExtra("class_id", 0))
            // The class status is passed on too, because the goals and class screens refuse ended
            // classes.
            assertEquals("Everybody Up Ch 3-4" to "در حال برگزاری", it.getStringExtra("class_title") to it.getStringExtra("class_status"))
        }
    }

    @Test
    fun reportCardFillsAfterAnotherClassHadNoneAndSavesAsPng() {
        val main = tab("sara", 1)
        // Rows come in list order: the ongoing class first, then the ended one.
        val (ongoing, ended) = rows(main.findViewById<RecyclerView>(R.id.rvCourses), 2)
        ongoing.findViewById<View>(R.id.btnViewReport).performClick()
        val first = ShadowDialog.getLatestDialog()
        // Waits for the loading dialog to close on the "not issued yet" answer before opening
        // another class.
        waitUntil { !first.isShowing }
        assertEquals("کارنامه هنوز صادر نشده است", ShadowToast.getTextOfLatestToast())

        ended.findViewById<View>(R.id.btnViewReport).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val card = dialog.findViewById<View>(R.id.llReportRoot)
        // The fields are filled only after the fetch, so the test waits for the student name.
        waitUntil { card.text(R.id.tvReportStudent).isNotEmpty() }
        // The class without a card answered first: its result must not close this dialog.
        assertTrue(dialog.isShowing)
        assertEquals(
            listOf("Sara Rezaei", "Level: Everybody Up Ch 1-2", "Year: 1403", "Term: Second Summer", "Status: Pass",
                "Total Score: 91", "Great progress this term.", "Maryam Karimi"),
            listOf(R.id.tvReportStudent, R.id.tvReportLevel, R.id.tvReportYear, R.id.tvReportTerm, R.id.tvReportStatus,
                R.id.tvReportTotal, R.id.tvReportComment, R.id.tvReportTeacherFooter).map { card.text(it) }
        )
        assertTrue(card.shown(R.id.tvStickerCelebration))
        // Two rows in the grades container.
        assertEquals(2, card.findViewById<LinearLayout>(R.id.llGradesContainer).childCount)

        // Waits for a non-zero width, since the card must be laid out before it can be saved as an
        // image.
        waitUntil { card.width > 0 }
        dialog.findViewById<View>(R.id.btnDownloadReport).performClick()
        // The card lands in the shared Pictures collection as a PNG file.
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH)
        val (id, name, dir) = app.contentResolver.query(images, columns, null, null, null)!!.use {
            // Exactly one image must exist, so the save wrote a single file.
            assertTrue(it.moveToFirst() && it.count == 1)
            Triple(it.getLong(0), it.getString(1), it.getString(2))
        }
        // The file name is ReportCard_ followed by digits and .png.
        assertTrue(name, name.matches(Regex("ReportCard_\\d+\\.png")))
        assertEquals("Pictures", dir.trimEnd('/'))
        val png = app.contentResolver.openInputStream(ContentUris.withAppendedId(images, id))!!.use { it.readBytes() }
        // Bytes 1 to 3 of every PNG signature spell "PNG", which shows real PNG data was written.
        assertEquals("PNG", String(png.copyOfRange(1, 4)))
        assertEquals("کارنامه با موفقیت در گالری ذخیره شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reportCardGradeBoxesStatusColourAndTeacherName() {
        // Inflated without a parent, so the helper is tested on the render layout alone, with no
        // dialog.
        val card = LayoutInflater.from(app).inflate(R.layout.view_report_card_render, null)
        val report = FullReportCard(
            teacherName = "Teacher: John Smith", statusColor = "green-ish",
            grades = linkedMapOf("Reading (20)" to 18, "Oral" to 5, "Final (40)" to 35),
            qualitativeGrades = linkedMapOf("Speaking" to "Very Good", "Art" to "Fantastic")
        )
        ReportCardHelper.fillReportView(app, card, report)

        // The "Teacher: " prefix is removed from the footer name.
        assertEquals("John Smith", card.text(R.id.tvReportTeacherFooter))
        assertEquals("Status: Pass", card.text(R.id.tvReportStatus))
        assertEquals(Color.parseColor("#27ae60"), card.findViewById<TextView>(R.id.tvReportStatus).currentTextColor)
        val grades = card.findViewById<LinearLayout>(R.id.llGradesContainer)
        val boxes = (0 until 2).flatMap { r -> (grades.getChildAt(r) as LinearLayout).let { row -> (0 until row.childCount).map { row.getChildAt(it) } } }
        // "Reading (20)" with 18 becomes label "Reading" and value "18 / 20". "Oral" has no
        // maximum, so it shows "5 / ".
        assertEquals(listOf("Reading" to "18 / 20", "Oral" to "5 / ", "Final" to "35 / 40"),
            boxes.take(3).map { it.text(R.id.tvGradeLabel) to it.text(R.id.tvGradeValue) })
        // Boxes are placed two per row, so with three grades the second row holds one box and a
        // filler view.
        assertFalse(boxes[3] is LinearLayout) // the odd box's row is filled with a spacer
        val qual = card.findViewById<LinearLayout>(R.id.llQualitativeContainer).getChildAt(0) as LinearLayout
        // Qualitative values are coloured by their text, so the two grades get two different
        // colours.
        assertEquals(listOf(Color.parseColor("#2980b9"), Color.parseColor("#8e44ad")),
            (0..1).map { qual.getChildAt(it).findViewById<TextView>(R.id.tvGradeValue).currentTextColor })
    }

    @Test
    fun noticesListShowsEmptyAndErrorStatesExpandsOpensLinksAndRefreshes() {
        val path = "/wp-json/inewera/v1/notices"
        // An empty array shows the "no notices" text.
        val main = answering(path, 200, "[]") { tab("sara", 3) }
        val root = main.findViewById<View>(R.id.rvNotices).rootView
        waitUntil { root.shown(R.id.tvEmpty) }
        assertEquals("اطلاعیه‌ای وجود ندارد", root.text(R.id.tvEmpty))
        // A 500 answer puts the error text in the same empty-state view.
        answering(path, 500, "{}") {
            main.findViewById<View>(R.id.btnRetry).performClick()
            waitUntil { root.text(R.id.tvEmpty) == "خطا در دریافت اطلاعیه‌ها" }
        }
        main.findViewById<View>(R.id.btnRetry).performClick()
        val list = main.findViewById<RecyclerView>(R.id.rvNotices)
        // The student sees three notices. The teachers-only notice is filtered out.
        val rows = rows(list, 3) // all, class 101's and the students' notices; not the teachers'
        assertFalse(root.shown(R.id.tvEmpty))
        assertEquals(listOf("دانش\u200cآموزان", "Everybody Up Ch 3-4", "همه"), rows.map { it.text(R.id.tvNoticeRole) })
        // Each role badge has its own background colour.
        assertEquals(listOf(0xFFA855F7.toInt(), 0xFF10B981.toInt(), 0xFF6366F1.toInt()),
            rows.map { (it.findViewById<View>(R.id.tvNoticeRole).background as ColorDrawable).color })

        rows[0].performClick()
        waitUntil { list.getChildAt(0).shown(R.id.tvNoticeContent) }
        val content = list.getChildAt(0).findViewById<TextView>(R.id.tvNoticeContent)
        (content.text as Spannable).getSpans(0, content.text.length, URLSpan::class.java).single().onClick(content)
        started().let { assertEquals(Intent.ACTION_VIEW to "https://school.test/register", it.action to it.dataString) }

        // Pull to refresh reloads: the new answer's role labels follow each notice's role.
        val roles = """[{"id":1,"role":"class"},{"id":2,"role":"parents"},{"id":3},{"id":4,"role":"class_group","class_names":"A، B"}]"""
        // The private listener is read by reflection so a refresh can be triggered without
        // simulating a swipe gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(main.findViewById(R.id.swipeNotices)) as SwipeRefreshLayout.OnRefreshListener
        answering(path, 200, roles) {
            refresh.onRefresh()
            assertEquals(listOf("کلاس", "parents", "عمومی", "A، B"), rows(list, 4).map { it.text(R.id.tvNoticeRole) })
        }
        // A notice added on top moves the rows without rebinding them; a tap still opens the tapped card.
        answering(path, 200, roles.replace("[", """[{"id":5},""")) { refresh.onRefresh(); rows(list, 5) }
        list.getChildAt(1).performClick()
        // Clicking the card now in position 1 must expand that card, so the click handler has to
        // resolve the current position.
        waitUntil { list.getChildAt(1).shown(R.id.tvNoticeContent) }
    }

    @Test
    fun tuitionOpensForStudentsFromNoticesAndCopiesTheCardNumber() {
        // Staff do not get the tuition button.
        assertFalse(tab("maryam", 3).findViewById<View>(R.id.btnTuition).visibility == View.VISIBLE)
        val main = tab("sara", 3)
        main.findViewById<View>(R.id.btnTuition).performClick()
        val intent = started()
        assertEquals(TuitionActivity::class.java.name, intent.component!!.className)
        // The intent from the notices tab is reused to start the tuition screen, with its extras
        // as they were sent.
        val tuition = Robolectric.buildActivity(TuitionActivity::class.java, intent).setup().get()
        tuition.findViewById<View>(R.id.btnCopyCard).performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Copying puts CARD_RAW on the clipboard and confirms with a toast.
        assertEquals(TuitionActivity.CARD_RAW, clip.getItemAt(0).text.toString())
        assertEquals("شماره کارت کپی شد", ShadowToast.getTextOfLatestToast())
    }
}
