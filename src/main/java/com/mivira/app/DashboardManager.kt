/*
 * Supplies and caches the data for a progress dashboard. getMockData builds a fixed DashboardData
 * of four timeline points and four skill cards. saveDashboardData and getCachedData round-trip a
 * DashboardData through Gson as one JSON string in the DashboardPrefs preferences. Only the last
 * saved value is kept under cached_dashboard, so each save replaces the previous one.
 */
package com.mivira.app

import android.content.Context
import com.google.gson.Gson
import com.mivira.app.models.DashboardData
import com.mivira.app.models.ProgressPoint
import com.mivira.app.models.SkillCard

class DashboardManager(private val context: Context) {

    private val prefs = context.getSharedPreferences("DashboardPrefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getMockData(): DashboardData {
        val timeline = listOf(
            ProgressPoint("بهار", "۱۴۰۲", 75, "استاد علوی", 18, 15, 32, 10),
            ProgressPoint("تابستون ۱", "۱۴۰۲", 82, "استاد راد", 20, 18, 34, 10),
            ProgressPoint("تابستون ۲", "۱۴۰۲", 78, "استاد راد", 19, 16, 33, 10),
            ProgressPoint("پاییز", "۱۴۰۲", 92, "استاد مهدوی", 20, 19, 43, 10)
        )

        val skills = listOf(
            SkillCard(
                name = "Listening",
                level = "Excellent",
                message = "تو این مهارت یه حرفه‌ای واقعی هستی! دمت گرم",
                advice = listOf("فقط ادامه بده، تو بهترینی!")
            ),
            SkillCard(
                name = "Speaking",
                level = "Very Good",
                message = "خیلی خوب داری میری جلو، فقط یه کوچولو دیگه تا عالی",
                advice = listOf("با نیتیوها صحبت کن", "هر روز ۱۰ دقیقه بلند حرف بزن")
            ),
            SkillCard(
                name = "Reading",
                level = "Good",
                message = "خوبه ولی می‌تونی خیلی بهتر شی! وقتشه به خودت ایمان بیاری",
                advice = listOf("اخبار و وبلاگ بخون", "لغت‌های جدید یادداشت کن")
            ),
            SkillCard(
                name = "Writing",
                level = "Weak",
                message = "اینجا یه کم ضعیف بودی، ولی نگران نباش — درستش می‌کنیم!",
                advice = listOf("هر روز ۵ جمله بنویس", "از دیکشنری کمک بگیر")
            )
        )

        return DashboardData(timeline, skills)
    }

    fun saveDashboardData(data: DashboardData) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a getCachedData right after sees the new value.
        prefs.edit().putString("cached_dashboard", gson.toJson(data)).apply()
    }

    fun getCachedData(): DashboardData? {
        val json = prefs.getString("cached_dashboard", null)
        // Returns null when nothing was ever saved. Gson matches JSON keys to field names, so
        // renaming DashboardData fields stops earlier caches from reading back into them.
        return if (json != null) gson.fromJson(json, DashboardData::class.java) else null
    }
}
