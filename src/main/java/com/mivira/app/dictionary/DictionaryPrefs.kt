/*
 * Keeps a recent-words list and a favourites list in private shared preferences, each stored as a
 * Gson JSON string array. Every call reads, changes and rewrites the whole list. Reads give an
 * empty list when nothing is stored or the JSON fails to parse.
 */
package com.mivira.app.dictionary

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class DictionaryPrefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("dict_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun addRecent(word: String) {
        val recent = getRecent().toMutableList()
        // Removing first keeps each word once and moves a repeated lookup to the front. The cap
        // then drops the oldest entry, so the list holds at most 20.
        recent.remove(word)
        recent.add(0, word)
        if (recent.size > 20) recent.removeAt(recent.size - 1)
        prefs.edit().putString("recent", gson.toJson(recent)).apply()
    }

    fun getRecent(): List<String> {
        val json = prefs.getString("recent", null) ?: return emptyList()
        return try {
            // Stored JSON of null makes fromJson return null, and the exception from !! is caught
            // and becomes an empty list.
            gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type)!!
        } catch (e: Exception) { emptyList() }
    }

    fun toggleFavorite(word: String): Boolean {
        val favs = getFavorites().toMutableList()
        val isFav = word in favs
        if (isFav) favs.remove(word) else favs.add(word)
        prefs.edit().putString("fav", gson.toJson(favs)).apply()
        // Returns the new state, which is true when the word was just added.
        return !isFav
    }

    fun isFavorite(word: String): Boolean = word in getFavorites()

    fun getFavorites(): List<String> {
        val json = prefs.getString("fav", null) ?: return emptyList()
        return try {
            gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type)!!
        } catch (e: Exception) { emptyList() }
    }
}
