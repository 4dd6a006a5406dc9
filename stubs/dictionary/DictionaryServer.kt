/*
 * Stand-in for the dictionary host, for running and testing the app on this machine. It serves on 127.0.0.1 the
 * gzip'd SQLite database that DictionaryRepository downloads (GET /dict/wordnet.db.gz), in the schema the
 * repository queries: entries(word, word_lower, synset_id) and synsets(id, pos, definition, examples, members),
 * examples and members as JSON arrays of strings. The database is built from WordNet's data files as Debian's
 * wordnet-base package installs them (/usr/share/wordnet/data.noun, .verb, .adj, .adv), once, into
 * target/dict/wordnet.db.gz, and reused while that file exists. Started alone by main() (see the README) or by tests.
 */
package stubs.dictionary

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.sql.DriverManager
import java.util.zip.GZIPOutputStream

class DictionaryServer(
    port: Int = 0,
    private val wordnetDir: File = File("/usr/share/wordnet"),
    val dbGz: File = File("target/dict/wordnet.db.gz")
) {
    val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val hostUrl = "http://127.0.0.1:${http.address.port}"

    /** The URL the app's mivira.dict_url setting takes. */
    val dictUrl = "$hostUrl/dict/wordnet.db.gz"

    fun start(): DictionaryServer = apply {
        if (!dbGz.exists()) build()
        http.createContext("/") { ex ->
            ex.requestBody.close()
            if (ex.requestMethod == "GET" && ex.requestURI.path == "/dict/wordnet.db.gz") {
                ex.responseHeaders.add("Content-Type", "application/gzip")
                ex.sendResponseHeaders(200, dbGz.length())
                ex.responseBody.use { out -> dbGz.inputStream().use { it.copyTo(out) } }
            } else {
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    /** One WordNet synset: its id is the data file offset and its ss_type, e.g. "00001740-v". */
    private class Synset(val id: String, val pos: String, val words: List<String>, val definition: String, val examples: List<String>)

    /**
     * Parses one line of a WordNet data file: synset offset, lex filenum, ss_type, word count (2 hex digits), then
     * each word with its lex id, the pointers, and after "|" the gloss: definitions, then examples in quotes.
     * Words use "_" for spaces; adjectives may carry a syntactic marker such as "(a)" or "(ip)", dropped here.
     */
    private fun parse(line: String): Synset? {
        if (line.startsWith("  ")) return null
        val fields = line.substringBefore(" | ").trim().split(" ")
        val count = fields[3].toInt(16)
        val words = (0 until count).map { fields[4 + 2 * it].replace(Regex("""\(\w+\)$"""), "").replace('_', ' ') }
        val gloss = line.substringAfter(" | ", "").trim()
        val examples = Regex("\"([^\"]*)\"").findAll(gloss).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }
        val definition = gloss.substringBefore('"').trim().trimEnd(';').trim()
        return Synset("${fields[0]}-${fields[2]}", fields[2], words.distinct(), definition, examples.toList())
    }

    /** Writes every synset of the four data files into a new SQLite file, then gzips it to [dbGz]. */
    private fun build() {
        dbGz.parentFile.mkdirs()
        val db = File(dbGz.parentFile, "wordnet.db").also { it.delete() }
        val json = GsonBuilder().disableHtmlEscaping().create()
        DriverManager.getConnection("jdbc:sqlite:${db.path}").use { conn ->
            conn.createStatement().use {
                it.executeUpdate("CREATE TABLE entries (word TEXT, word_lower TEXT, synset_id TEXT)")
                it.executeUpdate("CREATE TABLE synsets (id TEXT PRIMARY KEY, pos TEXT, definition TEXT, examples TEXT, members TEXT)")
            }
            conn.autoCommit = false
            val entry = conn.prepareStatement("INSERT INTO entries VALUES (?, ?, ?)")
            val synset = conn.prepareStatement("INSERT INTO synsets VALUES (?, ?, ?, ?, ?)")
            for (name in listOf("noun", "verb", "adj", "adv")) {
                File(wordnetDir, "data.$name").forEachLine { line ->
                    val s = parse(line) ?: return@forEachLine
                    for (w in s.words) {
                        entry.setString(1, w); entry.setString(2, w.lowercase()); entry.setString(3, s.id)
                        entry.addBatch()
                    }
                    synset.setString(1, s.id); synset.setString(2, s.pos); synset.setString(3, s.definition)
                    synset.setString(4, json.toJson(s.examples)); synset.setString(5, json.toJson(s.words))
                    synset.addBatch()
                }
                entry.executeBatch(); synset.executeBatch()
            }
            conn.createStatement().use { it.executeUpdate("CREATE INDEX entries_word_lower ON entries (word_lower)") }
            conn.commit()
        }
        val tmp = File(dbGz.path + ".tmp")
        GZIPOutputStream(tmp.outputStream()).use { out -> db.inputStream().use { it.copyTo(out) } }
        tmp.renameTo(dbGz)
        db.delete()
    }
}

/** Starts the stand-in on the port given as the first argument (default 8081) and prints the app's setting. */
fun main(args: Array<String>) {
    val server = DictionaryServer(args.firstOrNull()?.toInt() ?: 8081).start()
    println("Dictionary host stand-in: ${server.hostUrl}/  (app setting: -Dmivira.dict_url=${server.dictUrl})")
}
