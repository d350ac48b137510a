package com.norlelin.camino.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per file name; opening the same file twice would clash.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "camino_settings")
