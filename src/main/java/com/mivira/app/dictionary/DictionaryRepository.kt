/*
 * Downloads a gzipped word database into app storage once, unpacks it and answers read-only
 * lookups against it. ensureDownloaded has to succeed first, because search and getWordDetails
 * return empty lists while isReady is false. One SQLiteDatabase handle is cached in db, opened on
 * demand through openDb and the database property, and released by close. Lookups go from the
 * entries table, which maps lowercase words to synset ids, to the synsets table, whose examples
 * and members text is turned into lists by parseJsonStringArray.
 */
package com.mivira.app.dictionary

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class DictionaryRepository(private val context: Context) {

    companion object {
        const val DICT_URL = "https://dictionary-host.example/dict/wordnet.db.gz"
        private const val DB_NAME = "wordnet.db"
    }

    /**
     * Creating the directory here means both the temporary archive and the database file can be
     * written without further checks.
     */
    private val dbDir by lazy {
        File(context.filesDir, "wordnet").also { it.mkdirs() }
    }
    private val dbFileInternal by lazy { File(dbDir, DB_NAME) }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * A file of 1 MiB (1048576 bytes) or less counts as not downloaded, so an empty or truncated
     * file leads to a new download.
     */
    fun isReady(): Boolean = dbFileInternal.exists() && dbFileInternal.length() > 1024 * 1024

    fun getDbFile(): File = dbFileInternal

    suspend fun ensureDownloaded(
        onProgress: (Int) -> Unit = {}
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Returns at once when the file is already usable, so repeated calls make no network
        // request.
        if (isReady()) return@withContext Result.success(Unit)

        try {
            // -Dmivira.dict_url=<url> points the download at another host, such as the stand-in in stubs/.
            val request = Request.Builder().url(System.getProperty("mivira.dict_url") ?: DICT_URL).build()
            val response = client.newCall(request).execute()
            // The response is closed before returning so its connection is released.
            if (!response.isSuccessful) {
                response.close()
                return@withContext Result.failure(Exception("Download failed ${response.code}"))
            }

            val body = response.body
                ?: return@withContext Result.failure(Exception("Empty body"))
            // contentLength is -1 when the server sends no length, and then no progress is
            // reported.
            val totalBytes = body.contentLength()

            // The compressed bytes go to a separate temporary file, so dbFileInternal only
            // receives fully decompressed data.
            val gzFile = File(dbDir, "$DB_NAME.gz.tmp")
            gzFile.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(8192)
                    var downloaded = 0L
                    var n: Int
                    while (input.read(buf).also { n = it } != -1) {
                        out.write(buf, 0, n)
                        downloaded += n
                        if (totalBytes > 0) {
                            // Reports whole percent values. For example, 3 MiB downloaded of 12
                            // MiB gives 300 / 12 = 25, and the value is clamped to 0..100.
                            onProgress(((downloaded * 100) / totalBytes).toInt().coerceIn(0, 100))
                        }
                    }
                }
            }

            GZIPInputStream(gzFile.inputStream()).use { gzIn ->
                FileOutputStream(dbFileInternal).use { out -> gzIn.copyTo(out) }
            }
            gzFile.delete()

            // Opening the database here makes it fail inside the try, so an unreadable file comes
            // back as a failure Result, and is deleted so that isReady asks for a fresh download.
            openDb()
            Result.success(Unit)
        } catch (e: Exception) {
            // Any failure, including a bad archive or an unopenable database, removes the partial
            // file so isReady stays false.
            dbFileInternal.delete()
            Result.failure(e)
        }
    }

    /**
     * Cached handle shared by all queries, and reset only by close.
     */
    private var db: SQLiteDatabase? = null

    private fun openDb(): SQLiteDatabase {
        // Reuses the open handle, and reopens only when it is null or has been closed.
        db?.let { if (it.isOpen) return it }
        val d = SQLiteDatabase.openDatabase(
            dbFileInternal.path, null, SQLiteDatabase.OPEN_READONLY
        )
        db = d
        return d
    }

    val database: SQLiteDatabase
        get() = openDb()

    suspend fun search(query: String, limit: Int = 20): List<String> =
        withContext(Dispatchers.IO) {
            if (!isReady()) return@withContext emptyList()
            // Lowercasing matches the word_lower column, and trimming means blank input returns no
            // results.
            val q = query.trim().lowercase()
            if (q.length < 1) return@withContext emptyList()

            // Prefix match: "cat" becomes "cat%". Shorter words sort first, with ties broken
            // alphabetically, and at most limit rows come back.
            database.rawQuery(
                """SELECT DISTINCT word FROM entries
                   WHERE word_lower LIKE ?
                   ORDER BY length(word), word
                   LIMIT ?""",
                arrayOf("$q%", limit.toString())
            ).use { cursor ->
                val results = mutableListOf<String>()
                while (cursor.moveToNext()) {
                    results.add(cursor.getString(0))
                }
                results
            }
        }

    suspend fun getWordDetails(word: String): List<WordDefinition> =
        withContext(Dispatchers.IO) {
            if (!isReady()) return@withContext emptyList()
            val db = database

            // The exact lowercase word is matched, and at most 10 distinct synsets are collected.
            val synsetIds = db.rawQuery(
                "SELECT DISTINCT synset_id FROM entries WHERE word_lower = ? LIMIT 10",
                arrayOf(word.lowercase())
            ).use { cursor ->
                val ids = mutableListOf<String>()
                while (cursor.moveToNext()) ids.add(cursor.getString(0))
                ids
            }

            if (synsetIds.isEmpty()) return@withContext emptyList()

            // Builds one placeholder for each id, so three ids give "?,?,?" and the ids are bound
            // as arguments.
            val placeholders = synsetIds.joinToString(",") { "?" }
            db.rawQuery(
                """SELECT id, pos, definition, examples, members
                   FROM synsets WHERE id IN ($placeholders)""",
                synsetIds.toTypedArray()
            ).use { cursor ->
                val results = mutableListOf<WordDefinition>()
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0)
                    val pos = cursor.getString(1)
                    // Null columns fall back to an empty definition or an empty list, so every row
                    // yields a WordDefinition.
                    val definition = cursor.getString(2) ?: ""
                    val examplesRaw = cursor.getString(3) ?: "[]"
                    val membersRaw = cursor.getString(4) ?: "[]"

                    results.add(
                        WordDefinition(
                            id = id,
                            pos = pos,
                            definition = definition,
                            examples = parseJsonStringArray(examplesRaw),
                            members = parseJsonStringArray(membersRaw)
                        )
                    )
                }
                results
            }
        }

    private fun parseJsonStringArray(json: String): List<String> {
        return try {
            val trimmed = json.trim()
            if (trimmed == "[]" || trimmed.isEmpty()) return emptyList()
            val items = mutableListOf<String>()
            // Handle {"text": "..."} objects
            val textMatches = Regex("""\"text\"\s*:\s*\"((?:[^"\\]|\\.)*)\"""").findAll(json)
            if (textMatches.count() > 0) {
                textMatches.forEach { items.add(it.groupValues[1].replace("\\\"", "\"")) }
                return items
            }
            // Handle plain string arrays
            Regex("""\"(.*?)\"""").findAll(json).forEach {
                val v = it.groupValues[1]
                if (v !in listOf("[", "]", ",")) items.add(v)
            }
            items.filter { it.length > 1 && it != "text" }
        } catch (e: Exception) {
            // Any error while parsing produces an empty list rather than failing the whole lookup.
            emptyList()
        }
    }

    fun close() {
        db?.close()
        // Clearing the field lets the next access to database open a new handle.
        db = null
    }
}
