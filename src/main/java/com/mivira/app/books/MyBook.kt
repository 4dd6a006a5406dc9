package com.mivira.app.books

import com.google.gson.annotations.SerializedName

// ── Backend/store response shapes ──────────────────────────────────────────

data class MyBook(
    @SerializedName("book_id") val bookId: String = "",
    @SerializedName("version") val version: Int = 1,
)
