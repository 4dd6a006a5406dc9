package com.mivira.app.books

import com.google.gson.annotations.SerializedName

/**
 * A book the server lets this user fetch (book-license/activate, book-redownload,
 * teacher-book-download). A blank bookId or downloadUrl counts as refused; size 0 and a null
 * sha256 skip those checks.
 */
data class BookActivation(
    @SerializedName("book_id") val bookId: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("download_url") val downloadUrl: String = "",
    @SerializedName("download_token") val downloadToken: String = "",
    @SerializedName("size") val size: Long = 0L,
    @SerializedName("sha256") val sha256: String? = null,
    @SerializedName("version") val version: Int = 1,
)
