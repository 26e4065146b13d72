package com.solvalix.utils

import android.content.Context

/**
 * Flags kept in the app's SharedPreferences, so they outlive the activity.
 */
class StoreUserData(context: Context) {

    private val preferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)

    /**
     * A key that was never set reads as false.
     */
    fun getBoolean(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    fun setBoolean(key: String, value: Boolean) {
        // apply writes to disk in the background, but the new value can be read back at once.
        preferences.edit().putBoolean(key, value).apply()
    }
}
