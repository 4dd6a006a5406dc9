package com.mivira.app

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.mivira.app.chat.AppDatabase
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.dictionary.DictionaryServer
import stubs.school.SchoolServer
import java.time.Duration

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

/**
 * Runs the main looper until [done] holds, while IO work and the stand-in answer; fails after [timeoutMs].
 * A [clockStepMs] above 0 also moves the looper's clock on by that much each round (frames, `delay`s).
 */
fun waitUntil(timeoutMs: Long = 15_000, clockStepMs: Long = 0, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        if (clockStepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMs))
        else shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/**
 * Readies this test's app for MainActivity: WorkManager (library manifests, with its initializer, are not merged
 * here), and singletons that would otherwise keep an earlier test's app: the view-model factory (its Application,
 * hence its prefs) and the Room database. The old database is dropped, not closed: an earlier test's coroutine may
 * still be opening it, and Room's close waits on that open while the open waits on the close.
 */
fun freshAppSingletons() {
    val app = RuntimeEnvironment.getApplication()
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/** Answers [path] on the school stand-in with [status] and [body] while [block] runs. */
fun <T> answering(path: String, status: Int, body: String, block: () -> T): T {
    val http = StandIn.school().http
    http.createContext(path) { ex ->
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    return try { block() } finally { http.removeContext(path) }
}
