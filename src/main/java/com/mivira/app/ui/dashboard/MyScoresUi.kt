/*
 * Scores card states: the initial Idle, Hidden, or Data holding the fetched daily scores.
 */
package com.mivira.app.ui.dashboard

import com.mivira.app.models.MyDailyScore

sealed class MyScoresUi {
    data object Idle : MyScoresUi()
    data object Hidden : MyScoresUi()
    data class Data(val list: List<MyDailyScore>) : MyScoresUi()
}
