/*
 * Holds one dictionary entry with its part of speech, examples and members.
 */
package com.mivira.app.dictionary

data class WordDefinition(
    val id: String,
    val pos: String,
    val definition: String,
    val examples: List<String>,
    val members: List<String>
)
