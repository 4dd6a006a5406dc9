package com.mivira.app

object TeacherGoals {

    val ALL_GOALS: List<Pair<String, String>> = listOf(
        "Starter A-B" to           "goals/starter.html",
        "Everybody Up Ch 1-2" to   "goals/eu12.html",
        "Everybody Up Ch 3-4" to   "goals/eu34.html",
        "Everybody Up Ch 5-6" to   "goals/eu56.html",
        "Everybody Up Ch 7-8" to   "goals/eu78.html",
        "Everybody Up Ch 9-10" to  "goals/eu910.html",
        "Everybody Up Ch 11-12" to "goals/eu1112.html",
    )

    /** Resolve asset path from class_title, or null if unknown. */
    fun resolveGoalAsset(classTitle: String?): String? {
        if (classTitle == null) return null
        // Normalizing turns "Everybody Up Ch 3-4" into "everybody up ch 3 4", so the checks below
        // see separate numbers.
        val lower = classTitle.lowercase()
            .replace("chapter", "ch")
            .replace("level", "")
            .replace("_", " ")
            .replace("-", " ")

        // Order matters: the 11 and 12 pair is tested before 1 and 2, because such a title also
        // contains both single digits. The 1 and 2 pair must be whole numbers, so "Level 12" is not
        // taken for it.
        when {
            lower.contains("starter") -> return "goals/starter.html"
            lower.contains("11") && lower.contains("12") -> return "goals/eu1112.html"
            lower.contains("9") && lower.contains("10") -> return "goals/eu910.html"
            lower.contains("7") && lower.contains("8") -> return "goals/eu78.html"
            lower.contains("5") && lower.contains("6") -> return "goals/eu56.html"
            lower.contains("3") && lower.contains("4") -> return "goals/eu34.html"
            lower.contains(Regex("\\b1\\b")) && lower.contains(Regex("\\b2\\b")) -> return "goals/eu12.html"
        }

        // A single whole-word number from 1 to 12 is the fallback, and the first match wins, so
        // "Level 7" maps to eu78.
        val num = Regex("\\b(1[0-2]|[1-9])\\b").find(lower)?.groupValues?.get(1)?.toIntOrNull()
        return when (num) {
            1, 2 -> "goals/eu12.html"
            3, 4 -> "goals/eu34.html"
            5, 6 -> "goals/eu56.html"
            7, 8 -> "goals/eu78.html"
            9, 10 -> "goals/eu910.html"
            11, 12 -> "goals/eu1112.html"
            else -> null
        }
    }

    /** True when the status is blank or marks the class as in progress. */
    fun isActiveClass(status: String?): Boolean {
        // A missing or blank status counts as active.
        if (status.isNullOrBlank()) return true
        return status.contains("در حال برگزاری")
    }
}
