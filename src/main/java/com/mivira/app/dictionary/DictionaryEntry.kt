/*
 * Holds a word with its pos and synsetId, compared by value.
 */
package com.mivira.app.dictionary

data class DictionaryEntry(
    val word: String,
    val pos: String,
    val synsetId: String
)
