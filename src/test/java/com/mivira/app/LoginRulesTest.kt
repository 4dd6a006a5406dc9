/*
 * Checks how ApiClient picks the role and the English name from the login token, the users/me
 * profile and the names. jwt() builds a token whose payload is the given claims. login() registers
 * handlers for the token and profile paths on the server's HttpServer, logs in and waits for the
 * result, and removes the handlers in a finally block. Removing them lets the next call register
 * the same paths again, even if the login fails.
 */
package com.mivira.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

/** How the login resolves the role and the English name from the JWT, the users/me profile and the names. */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {

    /**
     * Also sets the base URL before ApiClient is first used.
     */
    private val server = StandIn.school()

    private fun jwt(payload: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        // The header and payload are base64url without padding, and the signature is fixed text;
        // only the payload's claims matter here.
        return enc.encodeToString("""{"alg":"HS256"}""".toByteArray()) + "." + enc.encodeToString(payload.toByteArray()) + ".sig"
    }

    /**
     * Logs [username] in while the stand-in answers the login with a token of [claims] plus the fields in [login],
     * and users/me with [me] (null: a server error).
     */
    private fun login(username: String, claims: String = "{}", login: String = "", me: String? = null): LoginResult.Success {
        // Each path maps to its status and body; a null profile becomes a 500 response.
        val answers = mapOf(
            "/wp-json/jwt-auth/v1/token" to (200 to """{"token": "${jwt(claims)}"$login}"""),
            "/wp-json/wp/v2/users/me" to (if (me == null) 500 to "{}" else 200 to me)
        )
        for ((path, answer) in answers) {
            server.http.createContext(path) { ex ->
                val bytes = answer.second.toByteArray()
                // The length header is the byte count, not the character count, because the bodies
                // may hold Persian text.
                ex.sendResponseHeaders(answer.first, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
        return try {
            // The cast fails the test if the login is not a success.
            runBlocking { ApiClient.login(username, "pass") } as LoginResult.Success
        } finally {
            answers.keys.forEach { server.http.removeContext(it) }
        }
    }

    @Test
    fun theJwtRoleIsTheHighestItMentions() {
        // The "managment" role outranks student, and teacher outranks student.
        assertEquals(UserRole.MANAGER, ApiClient.parseJwtRole(jwt("""{"roles": ["student", "managment"]}""")))
        assertEquals(UserRole.TEACHER, ApiClient.parseJwtRole(jwt("""{"roles": ["student", "teacher"]}""")))
        // A token without roles, or a string that is not a JWT, gives UNKNOWN.
        assertEquals(UserRole.UNKNOWN, ApiClient.parseJwtRole(jwt("""{"data": {"user": {"id": "5"}}}""")))
        assertEquals(UserRole.UNKNOWN, ApiClient.parseJwtRole("opaque"))
    }

    @Test
    fun theProfilesHighestRoleWinsAKnownOneIsKeptAndOnlyNoRoleFallsBackToTheNames() {
        // The profile's administrator outranks the token's student.
        assertEquals(UserRole.MANAGER,
            login("n1", """{"role": "student"}""", me = """{"roles": ["subscriber", "teacher", "administrator"]}""").role)
        // A profile with only subscriber does not replace the token's teacher role.
        assertEquals(UserRole.TEACHER, login("n2", """{"role": "teacher"}""", me = """{"roles": ["subscriber"]}""").role)
        // With no role anywhere, the username or display name decides.
        assertEquals(UserRole.TEACHER, login("new.teacher").role)
        assertEquals(UserRole.TEACHER, login("n3", login = """, "user_display_name": "استاد رضایی"""").role)
        // A known role in the token wins over a username that contains teacher.
        assertEquals(UserRole.STUDENT, login("teacher.sara", """{"role": "student"}""").role)
    }

    @Test
    fun theEnglishNameIsTheFirstLatinOneOfLoginProfileAndNicename() {
        val profile = """{"meta": {"english_name": "Profile Name"}, "first_name": "Sara", "last_name": "Rezaei"}"""
        // The login answer's name comes first, then the profile's meta, then a Latin first or last
        // name.
        assertEquals("Sara R", login("s1", login = """, "english_name": "Sara R"""", me = profile).englishName)
        assertEquals("Profile Name", login("s2", me = profile).englishName)
        assertEquals("Rezaei",
            login("s3", me = """{"meta": {"english_name": "null"}, "first_name": "سارا", "last_name": "Rezaei"}""").englishName)
        assertEquals("sara-r", login("s4", me = """{"meta": {"english_name": "سارا"}, "slug": "sara-r"}""").englishName)
        assertEquals("sara.r", login("سارا", login = """, "user_nicename": "sara.r"""").englishName)
        // When neither the login answer nor the names hold any Latin name, the English name is
        // null.
        assertEquals(null, login("سارا").englishName)
    }
}
