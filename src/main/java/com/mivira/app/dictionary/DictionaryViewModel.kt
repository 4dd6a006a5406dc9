/*
 * Connects the dictionary screen to DictionaryRepository through three LiveData streams: download
 * state, search results and word definitions. Readiness is checked at construction. A download
 * reports progress while it runs, and searches are ignored until the repository is ready. All work
 * runs in viewModelScope, and the repository is closed when the view model is cleared.
 */
package com.mivira.app.dictionary

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DictionaryViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = DictionaryRepository(application)

    private val _downloadState = MutableLiveData<DownloadState>()
    val downloadState: LiveData<DownloadState> = _downloadState

    private val _searchResults = MutableLiveData<List<String>>()
    val searchResults: LiveData<List<String>> = _searchResults

    private val _wordDetails = MutableLiveData<List<WordDefinition>>()
    val wordDetails: LiveData<List<WordDefinition>> = _wordDetails

    private var searchJob: Job? = null

    init {
        checkReady()
    }

    fun checkReady() {
        _downloadState.value = if (repo.isReady()) DownloadState.Ready else DownloadState.NotReady
    }

    fun download() {
        _downloadState.value = DownloadState.Downloading
        viewModelScope.launch {
            // The progress callback uses postValue because it may be called off the main thread.
            val result = repo.ensureDownloaded { pct ->
                _downloadState.postValue(DownloadState.Progress(pct))
            }
            if (result.isSuccess) {
                _downloadState.value = DownloadState.Ready
            } else {
                _downloadState.value = DownloadState.Error(result.exceptionOrNull()?.message ?: "Download failed")
            }
        }
    }

    fun search(query: String) {
        // Cancelling first means only a query left alone for 250 ms reaches the repository. A
        // blank query also cancels any pending search.
        searchJob?.cancel()
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            return
        }
        // When the repository is not ready, the query is dropped and the previous results stay.
        if (!repo.isReady()) return

        searchJob = viewModelScope.launch {
            // Debounce 250ms
            delay(250)
            val results = repo.search(query, 20)
            _searchResults.value = results
        }
    }

    fun loadDetails(word: String) {
        // Cleared first, so a new sheet does not show the previous word's definitions.
        _wordDetails.value = emptyList()
        viewModelScope.launch {
            val details = repo.getWordDetails(word)
            _wordDetails.value = details
        }
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is already cancelled at this point, so no launched job uses the
        // repository after it is closed.
        repo.close()
    }
}
