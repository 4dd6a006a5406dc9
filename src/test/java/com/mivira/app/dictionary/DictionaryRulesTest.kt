/*
 * Checks three behaviours of the dictionary code under Robolectric's application context:
 * DictionaryRepository.search before and after ensureDownloaded, the private parseJsonStringArray
 * reached through reflection, and DictionaryPrefs' recents list. The search test calls
 * StandIn.dictionary() before it builds the repository, and it gets results only after the
 * download has succeeded.
 */
package com.mivira.app.dictionary

import com.mivira.app.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the dictionary's jobs rest on: the prefix query, the JSON lists of a synset, the recents list. */
@RunWith(RobolectricTestRunner::class)
class DictionaryRulesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun searchMatchesTheTrimmedLowercasePrefixShortestFirstAtMostTwenty() {
        StandIn.dictionary()
        val repo = DictionaryRepository(app)
        // Nothing is found before ensureDownloaded, so search answers only from the downloaded
        // data. On the next line, getOrThrow fails the test if the download's Result is a failure.
        assertEquals(emptyList<String>(), runBlocking { repo.search("bre") }) // nothing before the download
        runBlocking { repo.ensureDownloaded() }.getOrThrow()

        val words = runBlocking { repo.search("  BRE ") }
        assertEquals(20, words.size)
        assertTrue(words.all { it.lowercase().startsWith("bre") })
        // Sorting the results again with shorter words first, ties alphabetical, must give back
        // the same list.
        assertEquals(words.sortedWith(compareBy({ it.length }, { it })), words)
        assertEquals(words.distinct(), words)
        // "Mars" names two synsets and comes once; the match ignores case.
        assertEquals(listOf("Mars", "Marsh", "marsh"), runBlocking { repo.search("MARS", 3) })
        assertEquals(emptyList<String>(), runBlocking { repo.search("   ") })
        repo.close()
    }

    @Test
    fun examplesAndMembersAreReadFromStringArraysOrTextObjects() {
        val parse = DictionaryRepository::class.java.getDeclaredMethod("parseJsonStringArray", String::class.java)
            .apply { isAccessible = true }
        fun parse(json: String) = parse.invoke(DictionaryRepository(app), json)

        // The one-letter "a" is missing from the result, so some entries of a plain string array
        // are left out.
        assertEquals(listOf("take a breath", "respire"), parse("""["take a breath", "respire", "a"]"""))
        assertEquals(listOf("he said \"go\"", "x"), parse("""[{"text": "he said \"go\""}, {"text":"x"}]"""))
        assertEquals(emptyList<String>(), parse(" [] "))
        // Text that is not JSON gives an empty list and does not throw.
        assertEquals(emptyList<String>(), parse("not json"))
    }

    @Test
    fun recentsKeepEachWordOnceNewestFirstUpToTwenty() {
        val prefs = DictionaryPrefs(app)
        (1..21).forEach { prefs.addRecent("w$it") }
        // Twenty-one adds keep only the twenty newest, so w1, the oldest, drops off the end.
        assertEquals((21 downTo 2).map { "w$it" }, prefs.getRecent())
        // Adding w10 again moves it to the front and does not add a second copy.
        prefs.addRecent("w10")
        assertEquals(listOf("w10", "w21", "w20"), prefs.getRecent().take(3))
        assertEquals(20, prefs.getRecent().size)
        assertEquals(1, prefs.getRecent().count { it == "w10" })
    }
}
