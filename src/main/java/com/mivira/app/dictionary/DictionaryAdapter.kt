package com.mivira.app.dictionary

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivira.app.R
import com.mivira.app.databinding.ItemDictionaryWordBinding

/**
 * Word rows of the dictionary: the word, its initial and a favourite star. The star toggles the
 * word in [DictionaryPrefs] before [onFavoriteChanged] runs, so the callback reads the new state. A long press
 * hands the word and its row to [onWordLongClick].
 */
class DictionaryAdapter(
    private var items: List<String>,
    private val onWordClick: (String) -> Unit,
    private val onFavoriteChanged: (String) -> Unit,
    private val onWordLongClick: (String, View) -> Unit
) : RecyclerView.Adapter<DictionaryAdapter.WordViewHolder>() {

    class WordViewHolder(val binding: ItemDictionaryWordBinding) : RecyclerView.ViewHolder(binding.root)

    fun submit(list: List<String>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordViewHolder =
        WordViewHolder(ItemDictionaryWordBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: WordViewHolder, position: Int) {
        val word = items[position]
        val b = holder.binding
        val prefs = DictionaryPrefs(b.root.context)

        b.tvWord.text = word
        b.tvPreview.text = word.take(1).uppercase()
        b.btnFav.setImageResource(starFor(prefs.isFavorite(word)))

        b.root.setOnClickListener { onWordClick(word) }
        b.root.setOnLongClickListener { onWordLongClick(word, it); true }
        b.btnFav.setOnClickListener {
            b.btnFav.setImageResource(starFor(prefs.toggleFavorite(word)))
            onFavoriteChanged(word)
        }
    }

    private fun starFor(favorite: Boolean) =
        if (favorite) R.drawable.ic_star_filled else R.drawable.ic_star_border

    override fun getItemCount() = items.size
}
