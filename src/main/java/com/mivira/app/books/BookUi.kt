/*
 * Pairs a catalog entry with its owned and downloaded flags.
 */
package com.mivira.app.books

data class BookUi(
    val info: BookInfo,
    val owned: Boolean,
    val downloaded: Boolean,
)
