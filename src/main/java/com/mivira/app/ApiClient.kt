/*
 * Gives the app one shared Retrofit client and a set of suspend calls for the school portal's REST
 * endpoints: login, courses, notices, report cards, chat, daily scores, attendance, book
 * activation and download, and the teacher library. Most public methods switch to Dispatchers.IO
 * and delegate to a top-level request function of the same package. The course and library-access
 * calls are written out here. They turn a 401/403 that isJsonAuthError-style checks accept into
 * AuthExpiredException, and turn every other failure into null. All calls share one OkHttpClient,
 * one Gson instance and one ApiService, so changes to timeouts, converters or the auth check reach
 * every endpoint at once.
 */
package com.mivira.app

import android.util.Base64

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import com.mivira.app.books.BookActivation
import com.mivira.app.books.MyBook
import com.mivira.app.models.AttendanceDay
import com.mivira.app.models.AttendanceStatus
import com.mivira.app.models.ChatMessage
import com.mivira.app.models.ChatSyncResponse
import com.mivira.app.models.ChatSyncResponseDeserializer
import com.mivira.app.models.ClassStudent
import com.mivira.app.models.Course
import com.mivira.app.models.DailyScore
import com.mivira.app.models.DailyScoreItem
import com.mivira.app.models.DashboardData
import com.mivira.app.models.FullReportCard
import com.mivira.app.models.MyAttendance
import com.mivira.app.models.MyDailyScore
import com.mivira.app.models.Notice
import com.mivira.app.models.SaveDailyScoresResult
import com.mivira.app.utils.AppLog

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// The request extensions below share their members' names; a member calls its extension through
// this alias, since calling it by its own name would reach the member again.
import com.mivira.app.fetchAttendanceHistory as fetchAttendanceHistoryIo
import com.mivira.app.fetchAttendanceStatus as fetchAttendanceStatusIo
import com.mivira.app.fetchClassStudents as fetchClassStudentsIo
import com.mivira.app.fetchDailyScores as fetchDailyScoresIo
import com.mivira.app.fetchDailyScoresHistory as fetchDailyScoresHistoryIo
import com.mivira.app.fetchDashboardData as fetchDashboardDataIo
import com.mivira.app.fetchMessages as fetchMessagesIo

/**
 * A singleton, so the HTTP client, Gson and service below are built once on first use and reused
 * by every call.
 */
object ApiClient {

    private const val BASE_URL = "https://school-portal.example/wp-json/jwt-auth/v1/"

    /**
     * Log lines go through AppLog, but with the level set to NONE the interceptor records nothing
     * until that level is raised.
     */
    private val loggingInterceptor = HttpLoggingInterceptor { msg ->
        AppLog.d("OkHttp", msg)
    }.apply { level = HttpLoggingInterceptor.Level.NONE }

    /**
     * The long read and write timeouts allow slow book downloads and media uploads.
     * retryOnConnectionFailure lets OkHttp retry a request when a connection fails.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(loggingInterceptor)
        .build()

    // gson سراسری با deserializer سفارشی
    internal val customGson = GsonBuilder()
        .registerTypeAdapter(
            ChatSyncResponse::class.java,
            ChatSyncResponseDeserializer()
        )
        .create()

    /**
     * The converter uses customGson, so Retrofit responses of type ChatSyncResponse go through
     * ChatSyncResponseDeserializer, like the manual parsing in this object.
     */
    private val retrofit = Retrofit.Builder()
        // -Dmivira.api.base_url=<url> points the app at another server, such as the stand-in in stubs/.
        .baseUrl(System.getProperty("mivira.api.base_url") ?: BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(customGson))
        .build()

    /**
     * A single ApiService is shared by these members and by the package-level request functions,
     * which may read it because it is internal.
     */
    internal val service: ApiService = retrofit.create(ApiService::class.java)

    /** فقط 401/403؛ بدون بدنه خطای احراز است، وگرنه فقط وقتی بدنه خطای توکن را نشان دهد. */
    internal fun isAuthError(httpCode: Int, errBody: String?): Boolean {
        // Any other status, including 500 or 404, is never treated as an expired session, whatever
        // the body says.
        if (httpCode != 401 && httpCode != 403) return false
        // A null body here means the caller had no error text, so a bare 401/403 counts as an auth
        // failure.
        if (errBody == null) return true
        val body = errBody.lowercase()
        // The check ignores case. For example, a 403 whose body mentions only library access and
        // none of these markers returns false, so callers log it and give null instead of forcing
        // a new login.
        return body.contains("jwt_auth_invalid_token") ||
            body.contains("expired token") ||
            body.contains("expired_token") ||
            body.contains("invalid token") ||
            body.contains("invalid_token")
    }

    // ─── Auth result ───────────────────────────────────────────────────

    suspend fun login(username: String, password: String): LoginResult =
        withContext(Dispatchers.IO) { loginRequest(username, password) }

    /**
     * The aliased name reaches the top-level extension. Calling fetchDashboardData here would
     * recurse into this member.
     */
    suspend fun fetchDashboardData(token: String): DashboardData? =
        withContext(Dispatchers.IO) { fetchDashboardDataIo(token) }

    /**
     * Returns an empty list for an empty 2xx body and null for a non-auth HTTP error or any
     * exception. Callers can therefore tell "no courses" apart from "request failed".
     */
    suspend fun fetchStudentCourses(token: String): List<Course>? = withContext(Dispatchers.IO) {
        try {
            val response = service.getStudentCourses("Bearer $token")
            if (response.isSuccessful) {
                val body = response.body()
                // A literal JSON null body is handled the same as a missing one.
                if (body == null || body.isJsonNull) {
                    AppLog.e("ApiClient", "fetchStudentCourses empty body")
                    emptyList()
                } else {
                    parseCoursesFlexible(body).also {
                        AppLog.d("ApiClient", "fetchStudentCourses parsed=${it.size} raw=${body.toString().take(500)}")
                    }
                }
            } else {
                // The error body is cut to 1000 characters. If reading it fails, the text becomes
                // "unreadable", which is not null and contains no token marker, so isAuthError
                // returns false for it.
                val errBody = try {
                    response.errorBody()?.string()?.take(1000)
                } catch (_: Exception) {
                    "unreadable"
                }

                AppLog.e("ApiClient", "fetchStudentCourses HTTP ${response.code()} err=$errBody")

                // Only this branch escapes the function. The next catch rethrows
                // AuthExpiredException so the generic handler below cannot turn it into null.
                if (isAuthError(response.code(), errBody)) {
                    throw AuthExpiredException(errBody ?: "Expired token")
                }
                null
            }
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            AppLog.e("ApiClient", "fetchStudentCourses exception", e)
            null
        }
    }

    /**
     * Same flow as fetchStudentCourses, against the teacher endpoint, with an empty body logged as
     * a warning.
     */
    suspend fun fetchTeacherCourses(token: String): List<Course>? = withContext(Dispatchers.IO) {
        try {
            val response = service.getTeacherCourses("Bearer $token")
            if (response.isSuccessful) {
                val body = response.body()
                if (body == null || body.isJsonNull) {
                    AppLog.w("ApiClient", "fetchTeacherCourses empty body")
                    emptyList()
                } else {
                    parseCoursesFlexible(body).also {
                        AppLog.d("ApiClient", "fetchTeacherCourses parsed=${it.size} raw=${body.toString().take(500)}")
                    }
                }
            } else {
                val errBody = try {
                    response.errorBody()?.string()?.take(1000)
                } catch (_: Exception) {
                    "unreadable"
                }

                AppLog.w("ApiClient", "fetchTeacherCourses HTTP ${response.code()} err=$errBody")

                if (isAuthError(response.code(), errBody)) {
                    throw AuthExpiredException(errBody ?: "Expired token")
                }
                null
            }
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            AppLog.e("ApiClient", "fetchTeacherCourses exception", e)
            null
        }
    }

    /** دانش‌آموز: student-courses. مدیر/معلم: teacher-courses با fallback student. */
    suspend fun fetchCoursesForRole(token: String, role: UserRole): List<Course>? {
        // Non-staff roles go straight to the student endpoint, with no fallback. An error there
        // surfaces as null, or as AuthExpiredException.
        if (!role.isStaff()) return fetchStudentCourses(token)
        return try {
            fetchTeacherCourses(token)!!.also {
                AppLog.d("ApiClient", "fetchCoursesForRole $role via teacher-courses size=${it.size}")
            }
        } catch (e: AuthExpiredException) {
            throw e
        } catch (_: Exception) {
            // Any other teacher-courses failure, such as a network error, a non-auth HTTP error or
            // bad JSON, falls back to the student list for the same token. fetchTeacherCourses gives
            // null for these, which the !! above turns into this fallback.
            AppLog.w("ApiClient", "teacher-courses unavailable, fallback to student-courses for $role")
            fetchStudentCourses(token)
        }
    }

    /** پارس منعطف فهرست کلاس از شکل‌های مختلف JSON؛ در خطا فهرست خالی. */
    private fun parseCoursesFlexible(json: JsonElement): List<Course> {
        // The outer try is a last resort. Each branch already catches its own parse failures and
        // gives an empty list.
        return try {
            val listType = object : TypeToken<List<Course>>() {}.type
            when {
                // A top-level array is read as the course list. A null result from Gson fails the
                // !! and is caught, giving an empty list.
                json.isJsonArray -> {
                    try {
                        @Suppress("UNCHECKED_CAST")
                        customGson.fromJson<List<Course>>(json, listType)!!
                    } catch (e: Exception) {
                        AppLog.e("ApiClient", "parseCourses array failed", e)
                        emptyList()
                    }
                }
                json.isJsonObject -> {
                    val obj = json.asJsonObject
                    // Keys are tried in this order, and the first array that parses wins. An array
                    // that fails to parse moves on to the next key instead of ending the search.
                    for (key in listOf("data", "courses", "result", "results", "items", "classes")) {
                        if (obj.has(key) && obj.get(key).isJsonArray) {
                            try {
                                @Suppress("UNCHECKED_CAST")
                                return customGson.fromJson<List<Course>>(obj.get(key), listType)
                            } catch (_: Exception) { /* باقی key */ }
                        }
                        // One level of nesting is also searched, with "list" as an extra inner
                        // key. For example, {"result":{"list":[…]}} is read from result.list.
                        if (obj.has(key) && obj.get(key).isJsonObject) {
                            val inner = obj.getAsJsonObject(key)
                            for (ik in listOf("data", "courses", "result", "results", "items", "classes", "list")) {
                                if (inner.has(ik) && inner.get(ik).isJsonArray) {
                                    try {
                                        @Suppress("UNCHECKED_CAST")
                                        return customGson.fromJson<List<Course>>(inner.get(ik), listType)
                                    } catch (_: Exception) { /* باقی */ }
                                }
                            }
                        }
                    }
                    // تک‌شیء کلاس؟
                    try {
                        // With no wrapper key found, the whole object is tried as one course. It
                        // is accepted only if it has a non-zero classId or a non-blank title, so
                        // an unrelated object such as an error payload gives an empty list.
                        val one = customGson.fromJson(obj, Course::class.java)
                        if (one.classId != 0L || !one.title.isNullOrBlank()) {
                            listOf(one)
                        } else emptyList()
                    } catch (e: Exception) {
                        AppLog.e("ApiClient", "parseCourses object failed raw=${json.toString().take(500)}", e)
                        emptyList()
                    }
                }
                else -> emptyList()
            }
        } catch (e: Exception) {
            AppLog.e("ApiClient", "parseCoursesFlexible fatal", e)
            emptyList()
        }
    }

    /**
     * The fully qualified name reaches the package-level function and not this member. The same
     * pattern is used by the other com.mivira.app.* calls below.
     */
    suspend fun fetchNotices(token: String): List<Notice>? =
        withContext(Dispatchers.IO) { com.mivira.app.fetchNotices(token) }

    suspend fun fetchReportCard(token: String, classId: Long): FullReportCard? =
        withContext(Dispatchers.IO) { com.mivira.app.fetchReportCard(token, classId) }

    suspend fun sendMessage(
        token: String,
        classId: Long,
        message: String,
        replyTo: Long? = null
    ): ChatMessage? = withContext(Dispatchers.IO) { sendMessageRequest(token, classId, message, replyTo) }

    /**
     * onProgress receives a whole percentage from ProgressRequestBody and is called on the IO
     * thread that writes the request, not on the main thread.
     */
    suspend fun sendMedia(
        token: String,
        classId: Long,
        file: File,
        mimeType: String,
        onProgress: ((Int) -> Unit)? = null,
        replyTo: Long? = null
    ): ChatMessage? = withContext(Dispatchers.IO) { sendMediaRequest(file, mimeType, classId, onProgress, replyTo, token) }

    // ── ProgressRequestBody ────────────────────────────────────────────
    class ProgressRequestBody(
        private val delegate: RequestBody,
        val onProgress: (Int) -> Unit
    ) : RequestBody() {

        /**
         * Length and type are passed through unchanged, so the wrapped body goes out exactly as
         * the delegate would send it.
         */
        override fun contentType() = delegate.contentType()
        override fun contentLength() = delegate.contentLength()

        /**
         * The byte counter is local to each writeTo call, so if the body is written again, for
         * example on a retry, progress restarts from zero.
         */
        override fun writeTo(sink: BufferedSink) {
            val total    = contentLength()
            var uploaded = 0L
            // بایت‌های نوشته‌شده را می‌شمارد و درصد ارسال را گزارش می‌کند
            val counting = object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    uploaded += byteCount
                    // An unknown length gives total = -1, and then no progress is reported. For
                    // example, with total 2000, a write that brings uploaded to 500 reports
                    // 500*100/2000 = 25.
                    if (total > 0) onProgress(((uploaded * 100) / total).toInt())
                }
            }
            val buf = counting.buffer()
            delegate.writeTo(buf)
            // The delegate writes into a buffer in front of the counting sink. Without this flush,
            // the last buffered bytes would neither reach the request nor be counted.
            buf.flush()
        }
    }

    /**
     * afterId is passed on as given. The response is parsed by the custom ChatSyncResponse
     * deserializer registered on customGson.
     */
    suspend fun fetchMessages(token: String, classId: Long, afterId: Long): ChatSyncResponse? =
        withContext(Dispatchers.IO) { fetchMessagesIo(token, classId, afterId) }

    suspend fun editMessage(token: String, messageId: Long, newText: String): Boolean =
        withContext(Dispatchers.IO) { EditMessageRequest(token, messageId, newText).invoke() }

    /**
     * Every failure, including 401/403, gives false. Unlike the course calls, this never throws
     * AuthExpiredException.
     */
    suspend fun forwardMessage(token: String, messageId: Long, targetClassId: Long): Boolean = withContext(Dispatchers.IO) {
        try {
            service.forwardMessage("Bearer $token", messageId, targetClassId).isSuccessful
        } catch (_: Exception) {
            false
        }
    }

    suspend fun deleteMessage(token: String, messageId: Long): Boolean =
        withContext(Dispatchers.IO) { DeleteMessageRequest(token, messageId).invoke() }

    suspend fun fetchClassStudents(token: String, classId: Long): List<ClassStudent>? =
        withContext(Dispatchers.IO) { fetchClassStudentsIo(token, classId) }

    suspend fun fetchDailyScores(token: String, classId: Long, date: String): List<DailyScore>? =
        withContext(Dispatchers.IO) { fetchDailyScoresIo(token, classId, date) }

    suspend fun fetchDailyScoresHistory(token: String, classId: Long): List<DailyScore>? =
        withContext(Dispatchers.IO) { fetchDailyScoresHistoryIo(token, classId) }

    suspend fun fetchMyDailyScores(token: String, limit: Int = 14): List<MyDailyScore>? =
        withContext(Dispatchers.IO) { com.mivira.app.fetchMyDailyScores(token, limit) }

    /**
     * The package-level call takes items first and the token last, an order unlike this method's
     * own parameters.
     */
    suspend fun saveDailyScores(
        token: String,
        classId: Long,
        date: String,
        items: List<DailyScoreItem>
    ): SaveDailyScoresResult? =
        withContext(Dispatchers.IO) { com.mivira.app.saveDailyScores(items, classId, date, token) }

    suspend fun fetchAttendanceStatus(token: String, classId: Long): AttendanceStatus? =
        withContext(Dispatchers.IO) { fetchAttendanceStatusIo(token, classId) }

    suspend fun fetchAttendanceHistory(token: String, classId: Long): List<AttendanceDay>? =
        withContext(Dispatchers.IO) { fetchAttendanceHistoryIo(token, classId) }

    /**
     * att is a map from student id to a status string and is forwarded unchanged.
     */
    suspend fun saveAttendance(token: String, classId: Long, att: Map<Long, String>): Boolean =
        withContext(Dispatchers.IO) { com.mivira.app.saveAttendance(att, classId, token) }

    suspend fun fetchMyAttendance(token: String, classId: Long): List<MyAttendance>? =
        withContext(Dispatchers.IO) { com.mivira.app.fetchMyAttendance(token, classId) }

    // ─── Book activation ───────────────────────────────────────────────

    suspend fun activateBook(token: String, qrToken: String, deviceId: String): BookActivation? =
        withContext(Dispatchers.IO) { ActivateBookRequest(token, qrToken, deviceId).invoke() }

    /**
     * Progress is reported as raw byte counts (downloaded, total), not as a percentage like
     * sendMedia.
     */
    suspend fun downloadBookFile(
        url: String,
        dlToken: String,
        destFile: File,
        onProgress: (downloaded: Long, total: Long) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        DownloadBookFileRequest(url, dlToken, destFile, onProgress).invoke()
    }

    // ─── Teacher library ───────────────────────────────────────────────

    suspend fun fetchTeacherLibraryAccess(token: String): Boolean? = withContext(Dispatchers.IO) {
        // Three outcomes: true or false from the body's allowed flag, null on a non-auth HTTP
        // error, a missing body or any exception, and AuthExpiredException for a token failure.
        try {
            val response = service.getTeacherLibraryAccess("Bearer $token")
            if (response.isSuccessful) {
                response.body()?.allowed
            } else {
                // Here an unreadable error body becomes an empty string. Because that is not null,
                // isAuthError looks only for token markers in it, and finds none.
                val errBody = try { response.errorBody()?.string()?.take(500) } catch (_: Exception) { "" }
                AppLog.e("ApiClient", "teacherLibraryAccess HTTP ${response.code()} $errBody")
                if (isAuthError(response.code(), errBody)) {
                    throw AuthExpiredException(errBody ?: "Expired token")
                }
                null
            }
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            AppLog.e("ApiClient", "teacherLibraryAccess exception", e)
            null
        }
    }

    /** نتیجه جزئی فراخوانی کتاب معلم — نه فقط null/empty */
    sealed class TeacherBookResult {
        /**
         * Success carries the activation. Error keeps the HTTP code and a message, such as one
         * built by extractWpErrorMessage, so the UI can show why a book was refused.
         */
        data class Success(val activation: BookActivation) : TeacherBookResult()
        data class Error(val code: Int, val message: String) : TeacherBookResult()
    }

    suspend fun requestTeacherBookDetailed(token: String, bookId: String): TeacherBookResult =
        withContext(Dispatchers.IO) { com.mivira.app.requestTeacherBookDetailed(token, bookId) }

    /**
     * Drops the code and message of an Error, for callers that only need the activation or null.
     */
    suspend fun requestTeacherBook(token: String, bookId: String): BookActivation? {
        val result = requestTeacherBookDetailed(token, bookId)
        return when (result) {
            is TeacherBookResult.Success -> result.activation
            is TeacherBookResult.Error -> null
        }
    }

    /** استخراج پیام WordPress از errorBody؛ در غیر این صورت پیام پیش‌فرض بر اساس کد وضعیت. */
    internal fun extractWpErrorMessage(errJson: String?, statusCode: Int): String {
        // A blank or missing body goes straight to the status-based default message.
        if (!errJson.isNullOrBlank()) {
            try {
                // The body must be a JSON object with a non-null "message". A non-object body, or
                // a message that is not a primitive, throws and falls through to the defaults.
                val obj = JsonParser().parse(errJson).asJsonObject
                if (obj.has("message") && !obj.get("message").isJsonNull) {
                    val m = obj.get("message").asString
                    if (m.isNotBlank()) return m
                }
            } catch (_: Exception) { }
        }
        // Default messages: 401 is a login or expired session, 403 is library access not enabled,
        // 404 is the book file not ready on the server, and anything else reports the code.
        return when (statusCode) {
            401 -> "خطای ۴۰۱: عدم احراز هویت یا نشست منقضی"
            403 -> "خطای ۴۰۳: دسترسی کتابخانه برای شما فعال نیست"
            404 -> "خطای ۴۰۴: فایل کتاب در سرور آماده نیست"
            else -> "خطای سرور (کد $statusCode)"
        }
    }

    // ─── Dashboard real books ──────────────────────────────────────────

    suspend fun fetchMyBooks(token: String, deviceId: String): List<MyBook>? =
        withContext(Dispatchers.IO) { com.mivira.app.fetchMyBooks(token, deviceId) }

    /**
     * Delegates with the device id, as activateBook does, so the server can tie the new activation
     * to this device.
     */
    suspend fun redownloadBook(token: String, bookId: String, deviceId: String): BookActivation? =
        withContext(Dispatchers.IO) { redownloadBookRequest(token, bookId, deviceId) }

    // ─── helpers ──────────────────────────────────────────────────────

    /** استخراج نقش مدیر/معلم/دانش‌آموز از پیلود JWT. */
    internal fun parseJwtRole(token: String): UserRole {
        return try {
            // Only the second dot-separated segment, the payload, is read. The signature is not
            // checked here.
            val parts = token.split(".")
            if (parts.size < 2) return UserRole.UNKNOWN
            // URL-safe decoding without wrapping matches JWT's base64url form. Invalid base64
            // throws and gives UNKNOWN.
            val payload = String(
                Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP)
            ).lowercase()
            // A plain substring test over the whole lowercased payload, checked in this order. A
            // payload containing both "teacher" and "student" gives TEACHER, and any "admin" text
            // gives MANAGER before either.
            when {
                payload.contains("managment") || payload.contains("management") ||
                    payload.contains("administrator") || payload.contains("admin") -> UserRole.MANAGER
                payload.contains("teacher") -> UserRole.TEACHER
                payload.contains("student") -> UserRole.STUDENT
                else -> UserRole.UNKNOWN
            }
        } catch (_: Exception) {
            UserRole.UNKNOWN
        }
    }

    /**
     * Removes anything between angle brackets and trims, leaving entities such as &amp; as they
     * are. Gives null for null input or empty output. For example, "<p> Hi </p>" becomes "Hi" and
     * "<br/>" becomes null.
     */
    internal fun stripHtml(html: String?): String? =
        html?.replace(Regex("<[^>]*>"), "")?.trim()?.takeIf { it.isNotEmpty() }
}
