/*
 * Keeps per-book state on the device: it reads the bundled catalog from assets, stores licenses as
 * JSON in a private preferences file, tracks downloaded packs under filesDir, and caches a
 * teacher-library verdict. A book counts as owned only if its stored license carries the current
 * ANDROID_ID. A pack counts as downloaded only once its manifest exists and markInstalledFormat
 * has recorded PACK_FORMAT, so marking must follow writing the pack. restoreLicenses turns server
 * rows into licenses stamped with this device's id.
 */
package com.mivira.app.books

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

class BookStore(private val context: Context) {

    /**
     * One file holds every key: "lic_<id>", "pack_fmt_<id>", "teacher_lib" and "teacher_lib_ts".
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("book_licenses", Context.MODE_PRIVATE)
    private val gson = Gson()

    /** Device fingerprint (ANDROID_ID) — used to bind licenses to this device. */
    fun deviceId(): String = try {
        // A null or failed lookup yields "unknown", and licenses saved then match only while the
        // lookup keeps failing.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    } catch (e: Exception) { "unknown" }

    // ── Catalog (bundled) ──────────────────────────────────────────
    fun loadCatalog(): List<BookInfo> {
        return try {
            val json = context.assets.open("books.json").bufferedReader().use { it.readText() }
            // Gson decodes untyped JSON numbers as Double, which is why level is cast to Double;
            // for example, 3 becomes 3.0 and then 3.
            val type = object : TypeToken<Map<String, Any>>() {}.type
            val root: Map<String, Any> = gson.fromJson(json, type)
            // A missing or non-list "books" value also returns the fallback.
            val list = root["books"] as? List<*> ?: return fallbackCatalog()
            list.mapNotNull { item ->
                // A malformed entry makes the whole catalog fall back
                val m = item as Map<*, *>
                // An entry without a string id is dropped alone, not the whole catalog; missing
                // titles fall back to the id.
                BookInfo(
                    id = m["id"] as? String ?: return@mapNotNull null,
                    title = m["title"] as? String ?: m["id"] as? String ?: "",
                    titleFa = m["titleFa"] as? String ?: m["id"] as? String ?: "",
                    level = (m["level"] as? Double)?.toInt() ?: 0,
                    comingSoon = m["comingSoon"] as? Boolean ?: false,
                )
            }
        } catch (e: Exception) { fallbackCatalog() }
    }

    private fun fallbackCatalog(): List<BookInfo> {
        // Fourteen ids: two starters, then ch1 through ch12.
        val ids = listOf("starter-a", "starter-b") + (1..12).map { "ch$it" }
        // The level comes from the numeric suffix, so "ch7" gives 7 and "starter-a" gives 0.
        return ids.map { id ->
            BookInfo(id, id, id, id.removePrefix("ch").toIntOrNull() ?: 0)
        }
    }

    // ── Ownership (licenses) ───────────────────────────────────────
    fun saveLicense(lic: BookLicense) {
        // Overwrites any license already stored for the same bookId.
        prefs.edit().putString("lic_${lic.bookId}", gson.toJson(lic)).apply()
    }

    fun getLicense(bookId: String): BookLicense? = try {
        // Unparseable JSON yields null, so the book reads as unlicensed.
        prefs.getString("lic_$bookId", null)?.let { gson.fromJson(it, BookLicense::class.java) }
    } catch (e: Exception) { null }

    /** Owned if we hold a local license bound to THIS device. */
    fun isOwned(bookId: String): Boolean {
        val l = getLicense(bookId) ?: return false
        // A license restored or saved under another ANDROID_ID fails here even though getLicense
        // finds it.
        return l.deviceId == deviceId()
    }

    // ── Local pack (downloaded content) ────────────────────────────
    fun bookDir(bookId: String): File = File(context.filesDir, "books/$bookId")

    /**
     * The pack format this build writes. A pack marked with an older format
     * is treated as not-downloaded.
     */
    companion object { const val PACK_FORMAT = 2 }

    /**
     * A manifest with no format marker reads 0, so it counts as not downloaded.
     */
    fun isDownloaded(bookId: String): Boolean =
        File(bookDir(bookId), "manifest.json").exists() &&
            prefs.getInt("pack_fmt_$bookId", 0) >= PACK_FORMAT

    fun markInstalledFormat(bookId: String) {
        prefs.edit().putInt("pack_fmt_$bookId", PACK_FORMAT).apply()
    }

    fun deleteBook(bookId: String) {
        try { bookDir(bookId).deleteRecursively() } catch (e: Exception) {}
        // The pack_fmt key stays behind, but isDownloaded is still false because the manifest is
        // gone.
        try { prefs.edit().remove("lic_$bookId").apply() } catch (e: Exception) {}
    }

    /**
     * Convert server-owned rows into local licenses for books that have none
     * on this device yet. Returns true if anything changed.
     */
    fun restoreLicenses(serverBooks: List<MyBook>, catalog: List<BookInfo>): Boolean {
        // Ids absent from the catalog use the id itself as the title.
        val nameById = catalog.associate { it.id to it.title }
        var changed = false
        for (mb in serverBooks) {
            if (mb.bookId.isBlank()) continue
            // Any existing license, even one bound to another device, is left untouched.
            if (getLicense(mb.bookId) != null) continue
            saveLicense(BookLicense(
                bookId = mb.bookId,
                title = nameById[mb.bookId] ?: mb.bookId,
                deviceId = deviceId(),
                licensedAt = System.currentTimeMillis(),
                version = mb.version,
            ))
            changed = true
        }
        return changed
    }

    // ── Teacher library gate ───────────────────────────────────────
    fun setTeacherLibVerdict(allowed: Boolean) {
        prefs.edit().putBoolean("teacher_lib", allowed)
            .putLong("teacher_lib_ts", System.currentTimeMillis()).apply()
    }

    /**
     * Null means no verdict has ever been stored, which is distinct from a stored false.
     */
    fun getTeacherLibVerdict(): Boolean? =
        if (prefs.contains("teacher_lib")) prefs.getBoolean("teacher_lib", false) else null
}
