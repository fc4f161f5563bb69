/*
 * Drives MainActivity under Robolectric, covering the live-page WebView with its load and error
 * states, back navigation, the JavaScript bridge and notifications, and the update service. It
 * also covers the options menu with its login state and the debug and info screens. Robolectric's
 * WebView only records loads and scripts, so tests call the WebViewClient callbacks themselves and
 * read lastLoadedUrl and lastEvaluatedJavascript. When a test needs login state or WebView
 * cookies, it sets them through SessionManager and CookieManager before startMain. LoginActivity's
 * static cookie store is emptied before each test.
 */
package com.eltenor

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearCookies() {
        LoginActivity.cookieManager.cookieStore.removeAll()
    }

    private fun startMain(): MainActivity {
        // Starting from the manifest's launch intent gives the activity the same intent a
        // home-screen launch would; idling afterwards runs work posted during setup.
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.webview)

    private fun visibleMenu(activity: AppCompatActivity): List<Int> {
        // Menu updates are posted, so the looper is drained before reading. The result keeps menu
        // order and leaves out invisible items.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }
    }

    /**
     * Reads app_title from the custom action bar view; the !! fails the test if the activity has
     * no action bar.
     */
    private fun title(activity: AppCompatActivity) =
        activity.supportActionBar!!.customView.findViewById<TextView>(R.id.app_title).text.toString()

    @Test
    fun startLoadsLivePageShowsErrorRetriesAndGoesBack() {
        val activity = startMain()
        val webView = webView(activity)
        val shadowWebView = shadowOf(webView)
        assertTrue(shadowWebView.lastLoadedUrl.endsWith("/revo/realtime/realtime.php"))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals("Fantacalcio Live", title(activity))
        // Until the first page finishes, the spinner shows and the WebView stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.GONE, webView.visibility)

        shadowWebView.webViewClient.onPageFinished(webView, shadowWebView.lastLoadedUrl)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)

        shadowWebView.webViewClient.onReceivedError(webView, -2, "errore", shadowWebView.lastLoadedUrl)
        // A finish that follows an error must keep the error text up and the WebView hidden,
        // rather than revealing the failed page.
        shadowWebView.webViewClient.onPageFinished(webView, shadowWebView.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error_text).visibility)
        assertEquals(View.GONE, webView.visibility)
        // Blanking the page makes the retry's reload observable through lastLoadedUrl; the retry
        // also hides the error text.
        webView.loadUrl("about:blank")
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertTrue(shadowWebView.lastLoadedUrl.endsWith("/revo/realtime/realtime.php"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.error_text).visibility)

        // Back walks the WebView history while it can go back, and finishes the activity only once
        // it cannot.
        shadowWebView.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowWebView.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun goalAndAssistFromInjectedScriptPostNotifications() {
        val activity = startMain()
        val shadowWebView = shadowOf(webView(activity))
        // Finishing a load injects the script, which must call the bridge's onGoalDetected.
        shadowWebView.webViewClient.onPageFinished(webView(activity), shadowWebView.lastLoadedUrl)
        assertTrue(shadowWebView.lastEvaluatedJavascript.contains("AndroidInterface.onGoalDetected"))

        // The bridge registered as AndroidInterface is called directly, as the injected script
        // would call it.
        val jsInterface = shadowWebView.getJavascriptInterface("AndroidInterface") as WebViewJsInterface
        jsInterface.onGoalDetected("Rossi")
        jsInterface.onAssistDetected("Bianchi")

        val notificationManager = app.getSystemService(NotificationManager::class.java)
        // The channel is created during startup. Notifications come back in posting order, each on
        // CHANNEL_ID.
        assertTrue(notificationManager.getNotificationChannel(NotificationUtils.CHANNEL_ID) != null)
        val notifications = shadowOf(notificationManager).allNotifications
        assertEquals(listOf("Rossi ha segnato", "Bianchi ha fatto un assist"),
            notifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
        assertTrue(notifications.all { it.channelId == NotificationUtils.CHANNEL_ID })
    }

    @Test
    fun startRunsUpdateServiceInForeground() {
        startMain()
        // Takes the service intent queued when main started. The service is then created and
        // onStartCommand is called by hand to get its return value and foreground notification.
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(UpdateService::class.java.name, serviceIntent.component!!.className)

        val service = Robolectric.buildService(UpdateService::class.java, serviceIntent).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(serviceIntent, 0, 1))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Aggiornamenti live attivi", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(NotificationUtils.CHANNEL_ID, notification.channelId)
    }

    @Test
    fun menuReloadsOpensScreensAndShowsLoginWhenLoggedOut() {
        val activity = startMain()
        // When logged out, the menu shows login and hides logout; ids are listed in menu order.
        assertEquals(listOf(R.id.menu_reload, R.id.menu_login, R.id.menu_debug, R.id.menu_info, R.id.menu_settings),
            visibleMenu(activity))

        webView(activity).loadUrl("about:blank")
        shadowOf(activity).clickMenuItem(R.id.menu_reload)
        assertEquals("Ricarica pagina in corso...", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(webView(activity)).lastLoadedUrl.endsWith("/revo/realtime/realtime.php"))

        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        assertEquals("Impostazioni non ancora implementate", ShadowToast.getTextOfLatestToast())

        shadowOf(activity).clickMenuItem(R.id.menu_login)
        // Login is started for result so it can ask main to refresh; info is started plainly.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.menu_info)
        assertEquals(InfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutEndsSessionClearsCookiesAndReloads() {
        // The session and a WebView cookie are set before start, so the menu comes up with logout
        // visible.
        SessionManager(app).setLoggedIn(true)
        CookieManager.getInstance().setCookie("http://www.leaguesite.example", "TeamIdx=42")
        val activity = startMain()
        assertTrue(visibleMenu(activity).contains(R.id.menu_logout))
        assertFalse(visibleMenu(activity).contains(R.id.menu_login))

        webView(activity).loadUrl("about:blank")
        shadowOf(activity).clickMenuItem(R.id.menu_logout)
        assertFalse(SessionManager(app).isLoggedIn())
        // After logout the WebView holds no cookie for the host at all, so getCookie returns null.
        assertEquals(null, CookieManager.getInstance().getCookie("http://www.leaguesite.example"))
        assertTrue(visibleMenu(activity).contains(R.id.menu_login))
        assertFalse(visibleMenu(activity).contains(R.id.menu_logout))
        assertTrue(shadowOf(webView(activity)).lastLoadedUrl.endsWith("/revo/realtime/realtime.php"))
        assertEquals("Logout effettuato", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun debugScreenFromMenuShowsLoginStateAndCookies() {
        SessionManager(app).setLoggedIn(true)
        // TeamIdx goes only into the app's java.net store and PHPSESSID only into the WebView
        // store, so each debug line shows its own source. An HttpCookie built from a name and
        // value has version 1, whose string form quotes the value.
        LoginActivity.cookieManager.cookieStore.add(java.net.URI("http://www.leaguesite.example/"),
            java.net.HttpCookie("TeamIdx", "42"))
        CookieManager.getInstance().setCookie("http://www.leaguesite.example", "PHPSESSID=abc")
        val main = startMain()
        shadowOf(main).clickMenuItem(R.id.menu_debug)
        val intent = shadowOf(main).nextStartedActivity
        val debug = Robolectric.buildActivity(DebugActivity::class.java, intent).setup().get()

        val text = debug.findViewById<TextView>(R.id.debug_info).text.toString()
        // Passing the text as the message shows the whole debug output when a check fails.
        assertTrue(text, text.contains("Login effettuato: true"))
        assertTrue(text, text.contains("Cookie TeamIdx: 42"))
        assertTrue(text, text.contains("Cookie dell'app: [TeamIdx=\"42\"]"))
        assertTrue(text, text.contains("Cookie della WebView: PHPSESSID=abc"))
        assertEquals("Debug", title(debug))
        shadowOf(debug).clickMenuItem(android.R.id.home)
        assertTrue(debug.isFinishing)
    }

    @Test
    fun infoScreenShowsManifestVersion() {
        val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        // The expected label combines the manifest's versionName with its build number, as
        // Versione: name (build number).
        val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
        assertEquals("1.0", packageInfo.versionName)
        assertEquals("Versione: 1.0 (build 1)", info.findViewById<TextView>(R.id.app_version).text.toString())
        assertEquals("Info", title(info))
        shadowOf(info).clickMenuItem(android.R.id.home)
        assertTrue(info.isFinishing)
    }
}
