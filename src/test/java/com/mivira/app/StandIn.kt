package com.mivira.app

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.dictionary.DictionaryServer
import stubs.school.SchoolServer

/**
 * The school server's stand-in, one per test JVM: ApiClient reads its base URL once, so every test class that
 * reaches ApiClient (directly or through a screen) calls [school] before anything touches ApiClient.
 */
object StandIn {
    lateinit var server: SchoolServer

    fun school(): SchoolServer {
        if (!::server.isInitialized) {
            server = SchoolServer().start()
            System.setProperty("mivira.api.base_url", server.apiBaseUrl)
        }
        return server
    }

    lateinit var dict: DictionaryServer

    /** The dictionary host's stand-in, one per test JVM; sets mivira.dict_url, which each download reads. */
    fun dictionary(): DictionaryServer {
        if (!::dict.isInitialized) dict = DictionaryServer().start()
        System.setProperty("mivira.dict_url", dict.dictUrl)
        return dict
    }

    /** Logs [username] in against the stand-in and saves the session, as LoginActivity does. */
    fun signIn(username: String): LoginResult.Success {
        school()
        val result = runBlocking { ApiClient.login(username, "$username-pass") } as LoginResult.Success
        TokenManager(RuntimeEnvironment.getApplication())
            .saveSession(result.token, result.displayName, result.username, result.role, result.englishName)
        return result
    }
}

/** Runs the main looper until [done] holds, while IO work and the stand-in answer; fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}
