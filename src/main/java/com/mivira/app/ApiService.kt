/*
 * Declares the Retrofit contract for the app's backend. It covers login, dashboard and notices,
 * class chat, daily scores and report cards, attendance, courses, the current user, and book
 * licensing and downloads. Apart from login and downloadBook, each call takes a full Authorization
 * header value, which callers in this package build as "Bearer " plus the token. Every method is a
 * suspend function that returns a Response wrapper. HTTP errors come back as unsuccessful
 * responses for the caller to inspect, while transport failures are thrown.
 */
package com.mivira.app

import com.google.gson.JsonElement
import com.mivira.app.books.BookActivation
import com.mivira.app.books.MyBook
import com.mivira.app.books.TeacherLibraryAccess
import com.mivira.app.models.AttendanceDay
import com.mivira.app.models.AttendanceStatus
import com.mivira.app.models.ChatMessage
import com.mivira.app.models.ChatSyncResponse
import com.mivira.app.models.DailyScore
import com.mivira.app.models.DashboardData
import com.mivira.app.models.FullReportCard
import com.mivira.app.models.MyAttendance
import com.mivira.app.models.MyDailyScore
import com.mivira.app.models.Notice
import com.mivira.app.models.SaveDailyScoresResult
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {

    /**
     * The path has no leading slash, so Retrofit resolves it against the base URL's path, while
     * the other fixed paths start with / and replace that path. The credentials go form-encoded,
     * and no Authorization header is sent.
     */
    @FormUrlEncoded
    @POST("token")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String
    ): Response<LoginResponse>

    @GET("/wp-json/inewera/v1/student-progress")
    suspend fun getDashboardData(
        @Header("Authorization") authHeader: String
    ): Response<DashboardData>

    @GET("/wp-json/inewera/v1/get-messages")
    suspend fun getMessages(
        @Header("Authorization") authHeader: String,
        @Query("class_id") classId: Long,
        @Query("after_id") afterId: Long
    ): Response<ChatSyncResponse>

    /**
     * When replyTo is null, Retrofit leaves the reply_to field out of the form body rather than
     * sending an empty value.
     */
    @FormUrlEncoded
    @POST("/wp-json/inewera/v1/send-message")
    suspend fun sendMessage(
        @Header("Authorization") authHeader: String,
        @Field("class_id") classId: Long,
        @Field("message") message: String,
        @Field("reply_to") replyTo: Long? = null
    ): Response<ChatMessage>

    @GET("/wp-json/inewera/v1/notices")
    suspend fun getNotices(
        @Header("Authorization") authHeader: String
    ): Response<List<Notice>>

    @GET("/wp-json/inewera/v1/daily-scores")
    suspend fun getDailyScores(
        @Header("Authorization") authHeader: String,
        @Query("class_id") classId: Long,
        @Query("date") date: String
    ): Response<List<DailyScore>>

    /**
     * The scores are not encoded field by field; the caller serialises them into one JSON string
     * sent as the scores form field.
     */
    @FormUrlEncoded
    @POST("/wp-json/inewera/v1/save-daily-scores")
    suspend fun saveDailyScores(
        @Header("Authorization") authHeader: String,
        @Field("class_id") classId: Long,
        @Field("date") date: String,
        @Field("scores") scoresJson: String
    ): Response<SaveDailyScoresResult>

    @GET("/wp-json/inewera/v1/report-card")
    suspend fun getReportCard(
        @Header("Authorization") authHeader: String,
        @Query("class_id") classId: Long
    ): Response<FullReportCard>

    /**
     * The result is a raw JsonElement, as with the two course calls, so the caller must check its
     * shape itself; no fixed model is mapped here.
     */
    @GET("/wp-json/inewera/v1/class-students")
    suspend fun getClassStudents(
        @Header("Authorization") authHeader: String,
        @Query("class_id") classId: Long
    ): Response<JsonElement>

    /**
     * class_id and reply_to travel as separate text parts, and the file as its own part built by
     * sendMediaRequest. A null replyTo part is left out of the request.
     */
    @Multipart
    @POST("/wp-json/inewera/v1/send-media")
    suspend fun sendMedia(
        @Header("Authorization") authHeader: String,
        @Part("class_id") classId: RequestBody,
        @Part file: MultipartBody.Part,
        @Part("reply_to") replyTo: RequestBody? = null,
    ): Response<ChatMessage>

    @GET
    @Streaming
    suspend fun downloadBook(
        @Url url: String,
        @Query("dl_token") dlToken: String
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("/wp-json/inewera/v1/teacher-book-download")
    suspend fun requestTeacherBook(
        @Header("Authorization") authHeader: String,
        @Field("book_id") bookId: String
    ): Response<BookActivation>

    @FormUrlEncoded
    @POST("/wp-json/inewera/v1/book-license/activate")
    suspend fun activateBookLicense(
        @Header("Authorization") authHeader: String,
        @Field("token") token: String,
        @Field("device_id") deviceId: String
    ): Response<BookActivation>

    /**
     * This call, like edit and delete, returns a loose string map rather than a model, so which
     * keys to read is up to the caller.
     */
    @FormUrlEncoded
    @POST("/wp-json/inewera/v1/forward-message")
    suspend fun forwardMessage(
        @Header("Authorization") authHeader: String,
        @Field("message_id") messageId: Long,
        @Field("target_class_id") targetClassId: Long
    ): Response<Map<String, String>>

    @FormUrlEncoded
    @POST("/wp-json/inewera/v1/edit-message")
    suspend fun editMessage(
        @Header("Authorization") authHeader: String,
        @Field("message_id") messageId: Long,
        @Field("message") message: String
    ): Response<Map<String, String>>

    @FormUrlEncoded
    @POST("/wp-json/inewera/v1/delete-message")
    suspend fun deleteMessage(
        @Header("Authorization") authHeader: String,
        @Field("message_id") messageId: Long
    ): Response<Map<String, String>>

    @GET("/wp-json/inewera/v1/my-attendance")
    suspend fun getMyAttendance(
        @Header("Authorization") authHeader: String,
        @Query("class_id") classId: Long
    ): Response<List<MyAttendance>>

    @GET("/wp-json/inewera/v1/attendance-status")
    suspend fun getAttendanceStatus(
        @Header("Authorization") authHeader: String,
        @Query("class_id") classId: Long
    ): Response<AttendanceStatus>

    /**
     * All attendance entries go as one JSON string in the att field, and the reply is an untyped
     * map.
     */
    @FormUrlEncoded
    @POST("/wp-json/inewera/v1/save-attendance")
    suspend fun saveAttendance(
        @Header("Authorization") authHeader: String,
        @Field("class_id") classId: Long,
        @Field("att") attJson: String
    ): Response<Map<String, Any>>

    @GET("/wp-json/inewera/v1/teacher-library-access")
    suspend fun getTeacherLibraryAccess(
        @Header("Authorization") authHeader: String
    ): Response<TeacherLibraryAccess>

    /**
     * When limit is omitted, 14 is sent.
     */
    @GET("/wp-json/inewera/v1/my-daily-scores")
    suspend fun getMyDailyScores(
        @Header("Authorization") authHeader: String,
        @Query("limit") limit: Int = 14
    ): Response<List<MyDailyScore>>

    @GET("/wp-json/inewera/v1/daily-scores-history")
    suspend fun getDailyScoresHistory(
        @Header("Authorization") authHeader: String,
        @Query("class_id") classId: Long
    ): Response<List<DailyScore>>

    @GET("/wp-json/inewera/v1/attendance-history")
    suspend fun getAttendanceHistory(
        @Header("Authorization") authHeader: String,
        @Query("class_id") classId: Long
    ): Response<List<AttendanceDay>>

    @GET("/wp-json/inewera/v1/student-courses")
    suspend fun getStudentCourses(
        @Header("Authorization") authHeader: String
    ): Response<JsonElement>

    @GET("/wp-json/inewera/v1/teacher-courses")
    suspend fun getTeacherCourses(
        @Header("Authorization") authHeader: String
    ): Response<JsonElement>

    /**
     * context=edit is fixed into the path, so every call asks the WordPress users endpoint for its
     * edit view of the current user.
     */
    @GET("/wp-json/wp/v2/users/me?context=edit")
    suspend fun getCurrentUser(
        @Header("Authorization") authHeader: String
    ): Response<WpUserResponse>

    @GET("/wp-json/inewera/v1/my-books")
    suspend fun getMyBooks(
        @Header("Authorization") authHeader: String,
        @Query("device_id") deviceId: String
    ): Response<List<MyBook>>

    @FormUrlEncoded
    @POST("/wp-json/inewera/v1/book-redownload")
    suspend fun redownloadBook(
        @Header("Authorization") authHeader: String,
        @Field("book_id") bookId: String,
        @Field("device_id") deviceId: String
    ): Response<BookActivation>
}
