package com.norlelin.camino.domain.model

/** User-selected theme. */
enum class ThemeMode { LIGHT, DARK, SYSTEM }
