package com.mivira.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.school.SchoolServer

/** ApiClient against the school server's stand-in (stubs/school), as the app's screens call it. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    private val server = StandIn.school()

    private fun login(user: String, password: String = "$user-pass") = runBlocking { ApiClient.login(user, password) }

    private fun token(user: String) = (login(user) as LoginResult.Success).token

    @Test
    fun loginTakesTheRoleFromTheJwtThenFromUsersMe() {
        val teacher = login("maryam") as LoginResult.Success
        assertEquals(UserRole.TEACHER, teacher.role) // role "instructor": only users/me names it
        assertEquals("مریم کریمی", teacher.displayName)
        assertEquals("Maryam Karimi", teacher.englishName)

        answering("/wp-json/wp/v2/users/me", 500, "{}") {
            assertEquals(UserRole.MANAGER, (login("reza") as LoginResult.Success).role) // "management" in the JWT
            assertEquals(UserRole.STUDENT, (login("maryam") as LoginResult.Success).role) // nothing left to tell
        }
    }

    @Test
    fun loginFailuresGiveTheServersMessageWithoutMarkupOrTheConnectionMessage() {
        assertEquals(
            LoginResult.Failure("خطا: رمز عبوری که برای نام کاربری maryam وارد کردید اشتباه است."),
            login("maryam", "wrong")
        )

        val port = server.http.address.port
        server.stop()
        try {
            assertEquals(LoginResult.Failure("اتصال به اینترنت برقرار نشد. دوباره تلاش کنید."), login("maryam"))
        } finally {
            StandIn.server = SchoolServer(port).start()
        }
    }

    @Test
    fun expiredTokenThrowsWhereTheCodeThrowsAndGivesNullElsewhere() = runBlocking {
        val expired = server.tokenFor("maryam", System.currentTimeMillis() / 1000 - 60)

        assertThrows(AuthExpiredException::class.java) { runBlocking { ApiClient.fetchStudentCourses(expired) } }
        // The fallback to student-courses must not hide an expired session.
        assertThrows(AuthExpiredException::class.java) {
            runBlocking { ApiClient.fetchCoursesForRole(expired, UserRole.TEACHER) }
        }
        assertThrows(AuthExpiredException::class.java) { runBlocking { ApiClient.fetchClassStudents(expired, 101) } }
        assertThrows(AuthExpiredException::class.java) {
            runBlocking { ApiClient.saveAttendance(expired, 101, mapOf(11L to "present")) }
        }

        assertNull(ApiClient.fetchNotices(expired))
        assertNull(ApiClient.fetchDashboardData(expired))
        assertFalse(ApiClient.forwardMessage(expired, 1, 95))
    }

    @Test
    fun courseListsAreReadFromEveryShapeTheServerMayAnswer() = runBlocking {
        val sara = token("sara")
        assertEquals(listOf(101L, 95L), ApiClient.fetchStudentCourses(sara)!!.map { it.classId })

        val course = """{"class_id": 7, "class_title": "Starter A-B", "class_status": "در حال برگزاری"}"""
        for (shape in listOf("[$course]", """{"data": [$course]}""", """{"result": {"list": [$course]}}""", course)) {
            val courses = answering("/wp-json/inewera/v1/student-courses", 200, shape) {
                runBlocking { ApiClient.fetchStudentCourses(sara)!! }
            }
            assertEquals(shape, listOf(7L to "Starter A-B"), courses.map { it.classId to it.title })
            assertEquals("در حال برگزاری", courses.single().status)
        }
        answering("/wp-json/inewera/v1/student-courses", 200, """{"message": "no classes"}""") {
            assertTrue(runBlocking { ApiClient.fetchStudentCourses(sara)!! }.isEmpty())
        }
    }

    @Test
    fun coursesForAStaffRoleFallBackToStudentCoursesWhenTeacherCoursesRefuse() = runBlocking {
        // maryam teaches 101 and 95 and sits in no class.
        assertEquals(listOf(101L, 95L), ApiClient.fetchCoursesForRole(token("maryam"), UserRole.TEACHER)!!.map { it.classId })
        // teacher-courses refuses a student's token (403 rest_forbidden), so ali's own list (101) is used.
        assertEquals(listOf(101L), ApiClient.fetchCoursesForRole(token("ali"), UserRole.TEACHER)!!.map { it.classId })
    }
}
