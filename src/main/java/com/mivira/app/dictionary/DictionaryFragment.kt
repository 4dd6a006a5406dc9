/*
 * Shows a searchable word list that must first be downloaded, plus recent and favorite words and a
 * detail sheet for each word. onViewCreated connects the views to DictionaryViewModel's LiveData.
 * downloadState switches between the download prompt, its progress and the result list, and
 * searchResults fills the adapter. Each edit of the search box calls search, and the final call to
 * checkReady starts the state flow once both observers exist. Tapping a row records it in
 * DictionaryPrefs and opens a bottom sheet fed by wordDetails, while a long press opens a menu for
 * favorites, copy and share.
 */
package com.mivira.app.dictionary

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.mivira.app.R

import java.util.Locale

class DictionaryFragment : Fragment() {

    /**
     * viewModels() scopes the ViewModel to this fragment, so it and its LiveData outlive the view
     * across configuration changes.
     */
    private val viewModel: DictionaryViewModel by viewModels()
    /**
     * Assigned in onViewCreated; any use before that throws UninitializedPropertyAccessException,
     * and the same holds for prefs.
     */
    private lateinit var adapter: DictionaryAdapter
    private lateinit var prefs: DictionaryPrefs

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dictionary, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = DictionaryPrefs(requireContext())

        val etSearch = view.findViewById<EditText>(R.id.etSearch)
        val btnClear = view.findViewById<ImageView>(R.id.btnClear)
        val rv = view.findViewById<RecyclerView>(R.id.rvResults)
        val empty = view.findViewById<View>(R.id.layoutEmpty)
        val downloadCard = view.findViewById<MaterialCardView>(R.id.cardDownloadPrompt)
        val btnDownload = view.findViewById<View>(R.id.btnDownload)
        val pbDownload = view.findViewById<ProgressBar>(R.id.pbDownload)
        val tvProgress = view.findViewById<TextView>(R.id.tvDownloadProgress)
        val chipRecent = view.findViewById<View>(R.id.chipRecent)
        val chipFavs = view.findViewById<View>(R.id.chipFavorites)

        // The list starts empty. onFavoriteChanged does not toggle anything itself; it reads the
        // favorite state from prefs after the adapter reports a change and picks the toast text
        // from it.
        adapter = DictionaryAdapter(
            items = emptyList(),
            onWordClick = { word ->
                prefs.addRecent(word)
                showDetail(word)
            },
            onFavoriteChanged = { word ->
                val fav = prefs.isFavorite(word)
                Toast.makeText(
                    requireContext(),
                    if (fav) "Added to favorites" else "Removed",
                    Toast.LENGTH_SHORT,
                ).show()
            },
            onWordLongClick = { word, row -> showWordMenu(word, row) },
        )
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        // Clearing the search text fires the TextWatcher, so search("") runs before the recent
        // list is submitted and the empty view is hidden by hand.
        chipRecent.setOnClickListener {
            val recent = prefs.getRecent()
            if (recent.isEmpty()) {
                Toast.makeText(requireContext(), "No recent words", Toast.LENGTH_SHORT).show()
            } else {
                etSearch.text.clear()
                adapter.submit(recent)
                empty.visibility = View.GONE
                rv.visibility = View.VISIBLE
            }
        }
        chipFavs.setOnClickListener {
            val favs = prefs.getFavorites()
            if (favs.isEmpty()) {
                Toast.makeText(requireContext(), "No favorites yet", Toast.LENGTH_SHORT).show()
            } else {
                etSearch.text.clear()
                adapter.submit(favs)
                empty.visibility = View.GONE
                rv.visibility = View.VISIBLE
            }
        }

        // Progress changes only the bar and label, not visibility, so it relies on an earlier
        // Downloading state having shown them. For percent 42, the bar reads 42 and the label
        // "42%". Ready shows the empty view only when the adapter holds no rows.
        viewModel.downloadState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is DownloadState.NotReady -> {
                    downloadCard.visibility = View.VISIBLE
                    rv.visibility = View.GONE
                    empty.visibility = View.GONE
                    pbDownload.visibility = View.GONE
                    tvProgress.visibility = View.GONE
                    btnDownload.isEnabled = true
                }
                is DownloadState.Downloading -> {
                    downloadCard.visibility = View.VISIBLE
                    pbDownload.visibility = View.VISIBLE
                    tvProgress.visibility = View.VISIBLE
                    btnDownload.isEnabled = false
                }
                is DownloadState.Progress -> {
                    pbDownload.isIndeterminate = false
                    pbDownload.progress = state.percent
                    tvProgress.text = "${state.percent}%"
                }
                is DownloadState.Ready -> {
                    downloadCard.visibility = View.GONE
                    rv.visibility = View.VISIBLE
                    if (adapter.itemCount == 0) empty.visibility = View.VISIBLE
                }
                is DownloadState.Error -> {
                    downloadCard.visibility = View.VISIBLE
                    pbDownload.visibility = View.GONE
                    tvProgress.visibility = View.GONE
                    btnDownload.isEnabled = true
                    Toast.makeText(requireContext(), state.msg, Toast.LENGTH_SHORT).show()
                }
            }
        }

        viewModel.searchResults.observe(viewLifecycleOwner) { results ->
            adapter.submit(results)
            // The empty layout shows only for no results with an empty query; no results for a
            // typed query hide it. For example, query "" and no results gives VISIBLE, while query
            // "xyz" and no results gives GONE.
            empty.visibility = if (results.isEmpty() && etSearch.text.isNotEmpty()) View.GONE
            else if (results.isEmpty()) View.VISIBLE else View.GONE
        }

        btnDownload.setOnClickListener { viewModel.download() }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // A null Editable counts as an empty query, which hides the clear button and still
            // calls search.
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString() ?: ""
                btnClear.visibility = if (q.isNotEmpty()) View.VISIBLE else View.GONE
                viewModel.search(q)
            }
        })

        // Clearing the text triggers search("") through the TextWatcher; the list is then emptied
        // and the empty layout shown directly, without waiting for searchResults.
        btnClear.setOnClickListener {
            etSearch.text.clear()
            adapter.submit(emptyList())
            view.findViewById<View>(R.id.layoutEmpty).visibility = View.VISIBLE
        }

        // Runs last so both observers are registered before any state is posted.
        viewModel.checkReady()
    }

    private fun showDetail(word: String) {
        val dialog = BottomSheetDialog(requireContext())
        val detailView = layoutInflater.inflate(R.layout.bottomsheet_word_detail, null)
        dialog.setContentView(detailView)

        val tvDetailWord = detailView.findViewById<TextView>(R.id.tvDetailWord)
        val tvDetailPos = detailView.findViewById<TextView>(R.id.tvDetailPos)
        val llDefinitions = detailView.findViewById<LinearLayout>(R.id.llDefinitions)
        val flexSynonyms = detailView.findViewById<ChipGroup>(R.id.flexSynonyms)
        val tvSynonymsLabel = detailView.findViewById<TextView>(R.id.tvSynonymsLabel)
        val btnSpeak = detailView.findViewById<View>(R.id.btnSpeak)

        tvDetailWord.text = word
        tvDetailPos.text = "loading..."

        // Declared as null first so the init callback can refer to the engine. The US locale is
        // set only when initialization reports SUCCESS.
        var tts: TextToSpeech? = null
        tts = TextToSpeech(requireContext()) {
            if (it == TextToSpeech.SUCCESS) tts?.language = Locale.US
        }
        btnSpeak.setOnClickListener {
            // QUEUE_FLUSH cuts off any speech still playing; the utterance id is "dict_" followed
            // by the word.
            tts?.speak(word, TextToSpeech.QUEUE_FLUSH, null, "dict_$word")
            btnSpeak.animate().scaleX(1.15f).scaleY(1.15f).setDuration(120)
                .withEndAction { btnSpeak.animate().scaleX(1f).scaleY(1f).setDuration(120).start() }
                .start()
        }
        // Releases the speech engine each time the sheet closes, however it was dismissed.
        dialog.setOnDismissListener { tts?.shutdown() }

        // This observer is tied to the dialog, so it goes when the sheet closes. An empty list
        // returns early, which leaves "loading..." showing.
        viewModel.wordDetails.observe(dialog) { defs ->
            if (defs.isEmpty()) return@observe
            // Clears rows from a previous emission so repeated updates don't stack duplicate
            // definitions or chips.
            llDefinitions.removeAllViews()
            flexSynonyms.removeAllViews()

            // Only the first definition's part-of-speech code sets the label. Both "a" and "s"
            // become "adjective", and any other code is shown as it is.
            tvDetailPos.text = when (defs.first().pos) {
                "n" -> "noun"
                "v" -> "verb"
                "a", "s" -> "adjective"
                "r" -> "adverb"
                else -> defs.first().pos
            }

            // A set drops members that repeat across definitions and keeps their first-seen order.
            val allMembers = mutableSetOf<String>()
            for (d in defs) {
                val defView = layoutInflater.inflate(R.layout.item_definition, llDefinitions, false)
                defView.findViewById<TextView>(R.id.tvDef).text = d.definition
                val tvEx = defView.findViewById<TextView>(R.id.tvExample)
                // Only the first example is shown, in quotes; without examples the example view
                // keeps its layout visibility.
                if (d.examples.isNotEmpty()) {
                    tvEx.visibility = View.VISIBLE
                    tvEx.text = "\"${d.examples.first()}\""
                }
                llDefinitions.addView(defView)
                d.members.forEach { allMembers.add(it) }
            }

            // Drops the looked-up word, ignoring case, and keeps at most 12. For the word "Happy"
            // with members happy, glad and felicitous, the chips are glad and felicitous.
            val syns = allMembers.filter { it.lowercase() != word.lowercase() }.take(12)
            if (syns.isNotEmpty()) {
                tvSynonymsLabel.visibility = View.VISIBLE
                syns.forEach { syn ->
                    val chip = Chip(requireContext()).apply {
                        text = syn
                        isClickable = true
                        setOnClickListener {
                            dialog.dismiss()
                            // Setting the text fires the TextWatcher, which searches for the
                            // synonym; view is null if the fragment's view is already gone.
                            view?.findViewById<EditText>(R.id.etSearch)?.setText(syn)
                        }
                    }
                    flexSynonyms.addView(chip)
                }
            }
        }

        // Called after the observer is attached so the emitted details reach this sheet.
        viewModel.loadDetails(word)
        dialog.show()
    }

    private fun showWordMenu(word: String, anchor: View) {
        val popup = PopupMenu(requireContext(), anchor)
        val isFav = prefs.isFavorite(word)
        // Item ids 1 to 3 are matched in the click listener below. The favorite label reflects the
        // state when the menu opens, not when an item is picked.
        popup.menu.add(0, 1, 0, if (isFav) "Remove from Favorites" else "Add to Favorites")
        popup.menu.add(0, 2, 0, "Copy")
        popup.menu.add(0, 3, 0, "Share")
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> {
                    // toggleFavorite returns the new state, and the toast text follows it.
                    val nowFav = prefs.toggleFavorite(word)
                    Toast.makeText(
                        requireContext(),
                        if (nowFav) "Added to favorites" else "Removed",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                2 -> {
                    // Copies the word as plain text with the clip label "word".
                    val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("word", word))
                    Toast.makeText(requireContext(), "Copied", Toast.LENGTH_SHORT).show()
                }
                3 -> {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, word)
                    }
                    // The chooser lets the user pick a target app for the plain-text share.
                    startActivity(Intent.createChooser(intent, "Share"))
                }
                else -> return@setOnMenuItemClickListener false
            }
            // Returning true marks ids 1 to 3 as handled; any other id returns false earlier.
            true
        }
        popup.show()
    }
}
