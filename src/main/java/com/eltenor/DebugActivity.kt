/*
 * Shows a diagnostic screen. On creation it gathers the saved login flag, the TeamIdx value and
 * the whole cookie store held by LoginActivity, and the WebView's cookies for the league host into
 * one text. Placeholder words stand in for missing cookies. The text is then logged and shown in
 * debug_info.
 */
package com.eltenor

import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class DebugActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)

        // Configura l'action bar personalizzata
        ActionBarHelper.setupCustomActionBar(this, true, "Debug")

        // Raccoglie le informazioni diagnostiche
        val debugInfo = """
            Login effettuato: ${SessionManager(this).isLoggedIn()}
            Cookie TeamIdx: ${LoginActivity.getCookieValue("TeamIdx") ?: "assente"}
            Cookie dell'app: ${LoginActivity.cookieManager.cookieStore.cookies}
            Cookie della WebView: ${CookieManager.getInstance().getCookie("http://www.leaguesite.example") ?: "assenti"}
        """.trimIndent()
        Log.d("DebugActivity", debugInfo)

        findViewById<TextView>(R.id.debug_info).text = debugInfo
    }

    /**
     * The up arrow behaves like Back, which finishes this screen; returning true marks the event
     * as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
