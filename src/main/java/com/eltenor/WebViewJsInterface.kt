/*
 * Exposes methods that JavaScript in the WebView page can call. The goal and assist callbacks turn
 * a player name into a notification, while checkTeamIdxCookie and log only write to logcat.
 */
package com.eltenor

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * Interfaccia chiamata dallo script iniettato nella pagina come "AndroidInterface"
 */
class WebViewJsInterface(private val context: Context) {

    /**
     * Atomic because bridge calls arrive on a WebView background thread. Each notification takes
     * the next id starting at 100, so a goal then an assist get 100 and 101 and neither replaces
     * the other.
     */
    private val notificationId = AtomicInteger(100)

    @JavascriptInterface
    fun log(message: String) {
        Log.d("WebViewJsInterface", message)
    }

    @JavascriptInterface
    fun checkTeamIdxCookie() {
        val cookies = CookieManager.getInstance().getCookie("http://www.leaguesite.example")
        // A null cookie string becomes empty and yields no match. In "TeamIdx=42; x=1" the group
        // captures 42, stopping at the semicolon.
        val teamIdxMatch = "TeamIdx=([^;]+)".toRegex().find(cookies ?: "")
        if (teamIdxMatch != null) {
            Log.d("WebViewJsInterface", "Cookie TeamIdx presente: ${teamIdxMatch.groupValues[1]}")
        } else {
            Log.d("WebViewJsInterface", "Cookie TeamIdx assente")
        }
    }

    @JavascriptInterface
    fun onGoalDetected(player: String) {
        showNotification("Goal!", "$player ha segnato")
    }

    @JavascriptInterface
    fun onAssistDetected(player: String) {
        showNotification("Assist!", "$player ha fatto un assist")
    }

    private fun showNotification(title: String, message: String) {
        val notification = NotificationUtils.buildNotification(context, title, message)
        NotificationManagerCompat.from(context).notify(notificationId.getAndIncrement(), notification)
    }
}
