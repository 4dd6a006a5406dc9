package com.mivira.app.books

/**
 * A catalog entry, read from assets/books.json by BookStore.loadCatalog or taken from its
 * built-in fallback.
 */
data class BookInfo(
    val id: String,
    val title: String,
    val titleFa: String,
    val level: Int,
    val comingSoon: Boolean = false,
)
