package com.ellenia.direto.webview.config

import android.content.SharedPreferences

/**
 * The app's SharedPreferences ("settings"), set by whichever of MainActivity and NotificationService starts
 * first.
 */
object AppPreferences {
    /**
     * Null until set. Until then puts are dropped and reads give an empty string.
     */
    var preferences: SharedPreferences? = null

    fun putString(key: String, value: String) {
        preferences?.edit()?.putString(key, value)?.apply()
    }

    /**
     * An empty string when the key is absent.
     */
    fun getString(key: String): String = preferences?.getString(key, null) ?: ""
}
