package com.mivira.app.utils

import android.icu.util.Calendar
import android.icu.util.ULocale
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Jalali (Persian) "today" with human Persian names, via the ICU persian calendar.
 *
 * Returns a machine key ("1405-02-07") and a display string
 * ("یکشنبه ۷ اردیبهشت ۱۴۰۵"). Independent of the app UI language so dates are
 * always shown in Persian.
 */
object JalaliDate {

    data class Today(val key: String, val display: String)

    private val MONTHS = arrayOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر",
        "مرداد", "شهریور", "مهر", "آبان",
        "آذر", "دی", "بهمن", "اسفند"
    )

    fun today(): Today {
        try {
            val loc = ULocale("fa_IR@calendar=persian")
            val cal = Calendar.getInstance(loc)
            val y = cal.get(Calendar.YEAR)
            // Month is 0-based, so the key adds 1 and the array index uses it directly.
            val m = cal.get(Calendar.MONTH) // 0-based
            val d = cal.get(Calendar.DAY_OF_MONTH)
            val dow = cal.get(Calendar.DAY_OF_WEEK)
            // Friday is the only day not listed, so it takes the else branch.
            val dayName = when (dow) {
                Calendar.SATURDAY -> "شنبه"
                Calendar.SUNDAY -> "یکشنبه"
                Calendar.MONDAY -> "دوشنبه"
                Calendar.TUESDAY -> "سه‌شنبه"
                Calendar.WEDNESDAY -> "چهارشنبه"
                Calendar.THURSDAY -> "پنجشنبه"
                else -> "جمعه"
            }
            // Locale.US keeps the key's digits ASCII whatever the device locale, e.g. 1405, month
            // 1 → "1405-02-07".
            val key = "%04d-%02d-%02d".format(Locale.US, y, m + 1, d)
            val display = "$dayName $d ${MONTHS[m.coerceIn(0, 11)]} $y"
            return Today(key, display)
        } catch (_: Exception) {
            // The fallback is a Gregorian date; display repeats the key.
            val key = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            return Today(key, key)
        }
    }

    /** Convert Persian/Arabic-Indic digits to Western (0-9) for API keys & numeric parsing. */
    fun enDigits(s: String): String {
        val sb = StringBuilder()
        for (c in s) {
            when (c.code) {
                in 0x0660..0x0669 -> sb.append('0' + (c.code - 0x0660))
                in 0x06F0..0x06F9 -> sb.append('0' + (c.code - 0x06F0))
                0x066B -> sb.append('.')
                else -> sb.append(c)
            }
        }
        // Surrounding whitespace is removed, so the result can go straight to numeric parsing.
        return sb.toString().trim()
    }

    /** Western digits -> Persian digits (۰-۹) for display. */
    fun fa(n: Int): String = fa(n.toString())

    fun fa(s: String): String {
        val map = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
        val sb = StringBuilder()
        // Only ASCII digits change; signs, separators and letters pass through, e.g. "-12" →
        // "-۱۲".
        for (c in s) if (c in '0'..'9') sb.append(map[c - '0']) else sb.append(c)
        return sb.toString()
    }

    /** داشبورد-style date "1405-10-05" -> "1405/10/05". */
    fun slashKey(key: String): String {
        return try {
            // take(10) drops any time suffix; '-' and '/' are both accepted, e.g.
            // "1405-10-05T08:00" → "1405/10/05".
            val parts = key.trim().take(10).replace('-', '/').split("/")
            if (parts.size != 3) key.trim() else "${parts[0]}/${parts[1]}/${parts[2]}"
        } catch (_: Exception) { key.trim() }
    }

    /** Score number -> compact string: whole numbers as Int, else up to 2 decimals trimmed. */
    fun fmtScore(v: Double): String {
        // 17.0 → "17"; NaN fails this test and comes back as "NaN".
        if (v % 1.0 == 0.0) return v.toInt().toString()
        // rint rounds half to even: 17.456 → "17.46", and 2.999 → "3.0", which the trims reduce to
        // "3".
        val s = (Math.rint(v * 100.0) / 100.0).toString()
        return if ("." in s) s.trimEnd('0').trimEnd('.') else s
    }
}
