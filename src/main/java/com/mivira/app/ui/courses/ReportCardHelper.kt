/*
 * Fills a report-card layout from a FullReportCard and can export the rendered view as a PNG
 * image. fillReportView writes the header texts, status color, footer and sticker visibility, then
 * rebuilds the quantitative and qualitative grade containers as two-column rows. It clears those
 * containers first, so calling it again on the same view replaces the rows instead of appending to
 * them. saveViewAsImage must run after the view has been laid out, because it copies the view's
 * current size and drawing into a bitmap. mapTermToEnglish and the private name helpers turn raw
 * strings into display text, and they treat a blank value or the literal "null" as missing.
 */
package com.mivira.app.ui.courses

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.mivira.app.R
import com.mivira.app.models.FullReportCard
import java.io.File
import java.io.OutputStream

/**
 * Holds no state, so each call depends only on its arguments.
 */
object ReportCardHelper {

    @SuppressLint("SetTextI18n")
    fun fillReportView(context: Context, view: View, report: FullReportCard) {
        // ۱. نام دانش‌آموز
        val displayStudentName = getEnglishStudentName(report)
        view.findViewById<TextView>(R.id.tvReportStudent).text = displayStudentName

        // ۲. سطح و سال
        val displayLevel = report.level.takeIf { !it.isNullOrBlank() && it != "null" } ?: "N/A"
        view.findViewById<TextView>(R.id.tvReportLevel).text = "Level: $displayLevel"

        val displayYear = report.year.takeIf { !it.isNullOrBlank() && it != "null" } ?: "N/A"
        view.findViewById<TextView>(R.id.tvReportYear).text = "Year: $displayYear"

        // ۳. ترجمه ترم
        view.findViewById<TextView>(R.id.tvReportTerm).text = "Term: ${mapTermToEnglish(report.term)}"

        // ۴. وضعیت و رنگ
        view.findViewById<TextView>(R.id.tvReportStatus).apply {
            // A null or blank status shows "Pass". A null statusColor uses the default color, and
            // a string that cannot be parsed is caught and falls back to the same default.
            text = "Status: ${report.status.takeIf { !it.isNullOrBlank() } ?: "Pass"}"
            val color = try {
                Color.parseColor(report.statusColor ?: "#27ae60")
            } catch (e: Exception) {
                Color.parseColor("#27ae60")
            }
            setTextColor(color)
        }

        // A null totalScore is shown as 0.
        view.findViewById<TextView>(R.id.tvReportTotal).text = "Total Score: ${report.totalScore ?: 0}"
        view.findViewById<TextView>(R.id.tvReportComment).text =
            report.teacherComment.takeIf { !it.isNullOrBlank() } ?: "No comment"

        // ۵. نام استاد در پانویس (حذف عنوان استاد)
        view.findViewById<TextView>(R.id.tvReportTeacherFooter).text = getEnglishTeacherName(report)

        // ۶. نشان دانش‌آموز برتر
        view.findViewById<View>(R.id.tvStickerCelebration).visibility =
            if (report.isTopStudent == true) View.VISIBLE else View.GONE

        // ۷. رسم گرید نمرات کمی (چیدمان ۲ ستونه)
        val gradesContainer = view.findViewById<LinearLayout>(R.id.llGradesContainer)
        // Clearing first means a second call shows only the new grades instead of doubling the
        // rows.
        gradesContainer.removeAllViews()
        val entriesQuant = report.grades?.entries?.toList() ?: emptyList()

        // Walks the entries in pairs, in the map's iteration order. For example, five entries give
        // i = 0, 2 and 4, which makes three rows, and the last row has one box plus a spacer.
        for (i in entriesQuant.indices step 2) {
            val row = LinearLayout(context).apply {
                // Only rows after the first get a top margin.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    // The value 4 is set directly in pixels, not converted from dp.
                    topMargin = if (i > 0) 4 else 0
                }
                orientation = LinearLayout.HORIZONTAL
                weightSum = 2f
            }
            for (j in 0..1) {
                if (i + j < entriesQuant.size) {
                    val (name, score) = entriesQuant[i + j]
                    val box = LayoutInflater.from(context).inflate(R.layout.item_report_grade_box, row, false)
                    // The max score is the text inside the first pair of parentheses in the key.
                    // "Listening (20)" with score 17 shows the label "Listening" and the value "17
                    // / 20". A key without parentheses shows "17 / " with nothing after the slash.
                    val maxScore = Regex("\\((.*?)\\)").find(name)?.groupValues?.get(1) ?: ""
                    // Removes every parenthesized group together with the whitespace before it,
                    // not only the first group.
                    val cleanName = name.replace(Regex("\\s*\\(.*?\\)"), "").trim()

                    box.findViewById<TextView>(R.id.tvGradeLabel).text = cleanName
                    box.findViewById<TextView>(R.id.tvGradeValue).text = "$score / $maxScore"
                    row.addView(box)
                } else {
                    row.addView(View(context).apply {
                        // A zero-size view with weight 1 fills the empty second column, so a lone
                        // box still takes half of the weightSum of 2.
                        layoutParams = LinearLayout.LayoutParams(0, 0, 1f)
                    })
                }
            }
            gradesContainer.addView(row)
        }

        // ۸. رسم گرید نمرات کیفی با رنگ‌بندی
        val qualContainer = view.findViewById<LinearLayout>(R.id.llQualitativeContainer)
        qualContainer.removeAllViews()

        // Lookup is exact and case-sensitive. Any other grade text, such as "excellent" in lower
        // case, gets the fallback color.
        val standardQualMap = mapOf(
            "Excellent" to "#27ae60",
            "Very Good" to "#2980b9",
            "Good" to "#f1c40f",
            "Weak" to "#e74c3c"
        )

        val entriesQual = report.qualitativeGrades?.entries?.toList() ?: emptyList()

        for (i in entriesQual.indices step 2) {
            val row = LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = if (i > 0) 4 else 0
                }
                orientation = LinearLayout.HORIZONTAL
                weightSum = 2f
            }
            for (j in 0..1) {
                if (i + j < entriesQual.size) {
                    val (name, grade) = entriesQual[i + j]
                    val box = LayoutInflater.from(context).inflate(R.layout.item_report_grade_box, row, false)
                    box.findViewById<TextView>(R.id.tvGradeLabel).text = name
                    val tvValue = box.findViewById<TextView>(R.id.tvGradeValue)
                    tvValue.text = grade

                    // تطبيق رنگ بر اساس سطح ارزیابی
                    val colorStr = standardQualMap[grade] ?: "#8e44ad"
                    // Every color string here comes from the fixed map or the fallback, so this
                    // parse runs without a try block.
                    tvValue.setTextColor(Color.parseColor(colorStr))

                    row.addView(box)
                } else {
                    row.addView(View(context).apply {
                        layoutParams = LinearLayout.LayoutParams(0, 0, 1f)
                    })
                }
            }
            qualContainer.addView(row)
        }
    }

    fun saveViewAsImage(context: Context, view: View) {
        // The width and height stay 0 until the view is laid out. In that case a toast is shown
        // and nothing is saved.
        if (view.width == 0 || view.height == 0) {
            Toast.makeText(context, "خطا: کارنامه هنوز لود نشده", Toast.LENGTH_SHORT).show()
            return
        }

        // The bitmap matches the view's full pixel size, and draw renders whatever the view
        // currently shows.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)

        // The millisecond timestamp gives each save its own file name.
        val filename = "ReportCard_${System.currentTimeMillis()}.png"
        var fos: OutputStream? = null
        val resolver = context.contentResolver

        // On Android Q and later, a MediaStore row is inserted under the Pictures folder. If
        // insert returns null, the let block is skipped, so nothing is written and no toast
        // appears. Older versions build a file Uri in the public Pictures directory instead.
        val imageUri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        } else {
            val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
            val file = File(imagesDir, filename)
            Uri.fromFile(file)
        }

        try {
            imageUri?.let {
                // Any exception from opening the stream or compressing the image is caught below
                // and reported with the error toast.
                fos = resolver.openOutputStream(it)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos!!)
                Toast.makeText(context, "کارنامه با موفقیت در گالری ذخیره شد", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "خطا در ذخیره تصویر", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs on success and on failure, so an opened stream is always closed.
            fos?.close()
        }
    }

    fun mapTermToEnglish(term: String?): String {
        if (term.isNullOrBlank()) return "N/A"
        val t = term.trim()
        // Order matters here. The numbered summer cases must come before the generic summer case,
        // or "Summer 2" would map to "Summer" instead of "Second Summer". Input that matches no
        // case is returned trimmed and unchanged.
        return when {
            // ۱. تابستان یک (تابستان ۱، تابستون ۱، summer 1)
            t.contains("اول تابستان") || t.contains("تابستان ۱") || t.contains("تابستان 1") ||
                    t.contains("تابستون ۱") || t.contains("تابستون 1") ||
                    t.contains("summer 1", ignoreCase = true) || t.contains("first summer", ignoreCase = true) -> "First Summer"

            // ۲. تابستان دو (تابستان ۲، تابستون ۲، summer 2)
            t.contains("دوم تابستان") || t.contains("تابستان ۲") || t.contains("تابستان 2") ||
                    t.contains("تابستون ۲") || t.contains("تابستون 2") ||
                    t.contains("summer 2", ignoreCase = true) || t.contains("second summer", ignoreCase = true) -> "Second Summer"

            t.contains("بهار") || t.contains("spring", ignoreCase = true) -> "Spring"

            t.contains("تابستان") || t.contains("تابستون") || t.contains("summer", ignoreCase = true) -> "Summer"

            // The matches are plain substring checks, so any text containing "fall" in any letter
            // case maps to "Fall".
            t.contains("پاییز") || t.contains("fall", ignoreCase = true) ||
                    t.contains("autumn", ignoreCase = true) -> "Fall"

            t.contains("زمستان") || t.contains("winter", ignoreCase = true) -> "Winter"

            else -> t
        }
    }

    private fun getEnglishStudentName(report: FullReportCard): String {
        // The name is trimmed before the check, so a name made only of spaces gives "N/A".
        return report.studentName?.trim().takeIf { !it.isNullOrBlank() && it != "null" } ?: "N/A"
    }

    private fun getEnglishTeacherName(report: FullReportCard): String {
        val rawName = report.teacherName ?: return "N/A"
        // Strips one leading title prefix, ignoring case, along with the spaces after it.
        // "Teacher: X" becomes "X", and a name made only of a prefix becomes blank and then "N/A".
        val cleanedName = rawName.replace(Regex("^(Teacher:|Teacher|استاد|معلم)\\s*", RegexOption.IGNORE_CASE), "").trim()
        return cleanedName.takeIf { it.isNotBlank() && it != "null" } ?: "N/A"
    }
}
