/*
 * Checks TokenManager's session rules against hand-built JWTs. A saved session reports that it is
 * logged in, with its token and role, until it is cleared. A token whose exp has passed, or falls
 * within 30 seconds, is not valid. A token with no readable exp stays valid. The manager works on
 * the Robolectric application, so each save replaces the previous session there.
 */
package com.mivira.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class TokenManagerTest {

    private val tokenManager = TokenManager(RuntimeEnvironment.getApplication())

    /**
     * Builds header.payload.signature with unpadded base64url. The signature is the literal "sig",
     * so only the reading of the payload is exercised.
     */
    private fun jwt(payload: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString("""{"alg":"HS256"}""".toByteArray()) + "." +
            enc.encodeToString(payload.toByteArray()) + ".sig"
    }

    /**
     * exp is in epoch seconds. For example, expiringIn(30) gives now + 30.
     */
    private fun expiringIn(seconds: Long) = jwt("""{"exp":${System.currentTimeMillis() / 1000 + seconds}}""")

    @Test
    fun savedSessionIsLoggedInWithItsRoleUntilCleared() {
        val token = expiringIn(3600)
        tokenManager.saveSession(token, "سارا", "sara", UserRole.TEACHER)

        assertTrue(tokenManager.isLoggedIn())
        assertEquals(token, tokenManager.getValidToken())
        assertEquals(UserRole.TEACHER, tokenManager.getUserRole())

        tokenManager.clearSession()
        assertFalse(tokenManager.isLoggedIn())
        assertNull(tokenManager.getValidToken())
        assertEquals(UserRole.UNKNOWN, tokenManager.getUserRole())
    }

    @Test
    fun expiredTokenOrOneWithinTheLeewayIsNotValid() {
        // The first token expired 10 seconds ago. The second is still 30 seconds from expiry but
        // inside the leeway, so both are rejected.
        for (token in listOf(expiringIn(-10), expiringIn(30))) {
            tokenManager.saveSession(token, "علی", "ali", UserRole.STUDENT)
            assertFalse(tokenManager.isLoggedIn())
            assertNull(tokenManager.getValidToken())
        }
    }

    @Test
    fun tokenWithoutReadableExpiryStaysValid() {
        // One payload carries no exp, and "opaque-token" has no dot-separated parts at all. Both
        // are kept as valid.
        for (token in listOf(jwt("""{"sub":"7"}"""), "opaque-token")) {
            tokenManager.saveSession(token, "علی", "ali", UserRole.STUDENT)
            assertTrue(tokenManager.isLoggedIn())
            assertEquals(token, tokenManager.getValidToken())
        }
    }
}
