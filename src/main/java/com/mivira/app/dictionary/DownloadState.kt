/*
 * Lists the download states: not ready, downloading, percent progress, ready, or error with a
 * message.
 */
package com.mivira.app.dictionary

sealed class DownloadState {
    data object NotReady : DownloadState()
    data object Downloading : DownloadState()
    data class Progress(val percent: Int) : DownloadState()
    data object Ready : DownloadState()
    data class Error(val msg: String) : DownloadState()
}
