package com.eltenor

import android.content.Context
import android.util.Log

/**
 * Gestisce lo stato di login, conservato tra un avvio e l'altro nelle SharedPreferences
 */
class SessionManager(context: Context) {

    private val prefs = context.getSharedPreferences("SessionPrefs", Context.MODE_PRIVATE)

    fun setLoggedIn(loggedIn: Boolean) {
        prefs.edit().putBoolean("is_logged_in", loggedIn).apply()
        Log.d("SessionManager", "Stato di login impostato: $loggedIn")
    }

    fun isLoggedIn(): Boolean {
        return prefs.getBoolean("is_logged_in", false)
    }

    fun logout() {
        setLoggedIn(false)
    }
}
