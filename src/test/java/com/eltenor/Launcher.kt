package com.eltenor

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Avvio dell'app sotto Robolectric (non è un test): fa la parte del dispositivo, avvia l'activity
 * che il manifest indica come launcher, con l'applicazione del manifest, e stampa la schermata principale.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launchIntent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launchIntent).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val menu = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        val menuItems = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title }
        println("Applicazione: ${context.javaClass.name}")
        println("Titolo: ${activity.findViewById<TextView>(R.id.app_title)?.text}")
        println("Pagina: ${shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl}")
        println("Menu: $menuItems")
    }
}
