package com.mivira.app.data

import android.content.Context
import com.mivira.app.ApiClient
import com.mivira.app.DashboardManager
import com.mivira.app.UserRole
import com.mivira.app.models.Course
import com.mivira.app.models.DashboardData
import com.mivira.app.models.FullReportCard
import com.mivira.app.models.MyDailyScore
import com.mivira.app.utils.AppLog

/**
 * Compatibility facade للمزامنة بين DashboardManager (cache) و ApiClient (شبکه).
 * ViewModelها میتوانند از همین استفاده کنند تا یک مسیر واحد برای داده حفظ شود.
 */
class MiviRaRepository(private val context: Context) {
    private val dashboardManager = DashboardManager(context)

    fun getCachedDashboard(): DashboardData? = dashboardManager.getCachedData()

    fun getMockDashboard(): DashboardData = dashboardManager.getMockData()

    fun saveDashboard(data: DashboardData) = dashboardManager.saveDashboardData(data)

    suspend fun fetchDashboard(token: String?): DashboardData? {
        token ?: return null
        val fresh = ApiClient.fetchDashboardData(token)
        if (fresh != null) {
            // Only a non-null fetch overwrites the cache. On null, the previously cached data
            // stays.
            saveDashboard(fresh)
        }
        return fresh
    }

    suspend fun fetchCourses(token: String?, role: UserRole? = null): List<Course>? {
        token ?: return null
        // A null role uses the student endpoint.
        return if (role != null && role.isStaff()) {
            ApiClient.fetchCoursesForRole(token, role)
        } else {
            ApiClient.fetchStudentCourses(token)
        }
    }

    suspend fun fetchReport(token: String?, classId: Long): FullReportCard? {
        token ?: return null
        return ApiClient.fetchReportCard(token, classId)
    }

    suspend fun fetchMyScores(token: String?, limit: Int = 14): List<MyDailyScore>? {
        token ?: return null
        return ApiClient.fetchMyDailyScores(token, limit)
    }

    /**
     * کلاسهای قابل چت:
     * - دانشجو: کلاسهای دانشجو
     * - استاد/مدیر/ناظر: کلاسهای نقش
     */
    suspend fun fetchActiveChatGroups(token: String?, role: UserRole? = null): List<Course>? {
        token ?: return null
        // A null role is treated as a student.
        val effectiveRole = role ?: UserRole.STUDENT
        val courses = if (effectiveRole.isStaff()) {
            ApiClient.fetchCoursesForRole(token, effectiveRole)
        } else {
            ApiClient.fetchStudentCourses(token)
        } ?: return null

        // لاگ کامل فهرست دریافتی (برای دیباگ status)
        AppLog.d(
            "MiviRaRepository",
            "role=$effectiveRole all courses: " + courses.map {
                "${it.title} status=${it.status} term=${it.term} year=${it.year} id=${it.classId}"
            }
        )

        // اگر سرور [] برگرداند، بازگردان
        if (courses.isEmpty()) {
            AppLog.w("MiviRaRepository", "role=$effectiveRole server returned EMPTY list (check backend: student-courses returns [] for teachers?)")
            // An empty list is returned as is, not as null, so callers can tell "no classes" apart
            // from the null returned when the API gives nothing.
            return courses
        }

        // نرمالسازی status (تریم + case) و پشتیبانی چند نمایش
        val active = courses.filter { course ->
            val s = course.status?.trim()?.toString() ?: ""
            // Status is trimmed before matching. The Persian phrase matches as a substring, while
            // the English values match only whole and case-insensitively. A null status becomes
            // empty and never matches.
            s.contains("در حال برگزاری") ||
                    s.equals("active", ignoreCase = true) ||
                    s.equals("ongoing", ignoreCase = true)
        }

        // اگر فیلتر چیزی برگرداند، همان را بازگردان
        if (active.isNotEmpty()) {
            return active
        }

        // ── fallback برای STAFF ──
        // اگر فیلتر status خالی بماند، تمام کلاسهایی که API برگردانده را نمایش بده.
        if (effectiveRole.isStaff()) {
            AppLog.d("MiviRaRepository", "STAFF fallback: returning ALL ${courses.size} classes (no status filter)")
            // Staff see every class, highest classId first.
            return courses.sortedByDescending { it.classId }
        }

        // دانشجو: آخرین کلاس (latest)
        val latest = courses.maxByOrNull { it.classId } ?: courses.first()
        AppLog.d("MiviRaRepository", "STUDENT fallback latest: ${latest.title} id=${latest.classId}")
        return listOf(latest)
    }
}
