/*
 * Exercises LoginActivity against a MockWebServer that the JVM uses as its HTTP proxy, so requests
 * meant for the league host reach the mock with absolute URLs in their request lines. Around each
 * test, setUp and tearDown set and clear the proxy properties and empty LoginActivity's static
 * cookie store, which otherwise keeps cookies between tests. Each test queues responses in the
 * order the activity will request them, then submits the form through login. It polls with
 * idleUntil before checking requests, the activity result, preferences and toasts.
 */
package com.eltenor

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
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

/** Il sito della lega è sostituito da un MockWebServer, raggiunto come proxy HTTP della JVM. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.start()
        // Plain-HTTP connections read these properties through the default proxy selector; the
        // port is taken after start, once the server has bound one.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        LoginActivity.cookieManager.cookieStore.removeAll()
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.shutdown()
    }

    /**
     * The tests signal the login outcome through the Location target: the home page for success,
     * the page with loginfailed=true for failure.
     */
    private fun redirect(location: String) =
        MockResponse().setResponseCode(302).setHeader("Location", location)

    private fun login(activity: LoginActivity, username: String, password: String, rememberMe: Boolean = false) {
        activity.findViewById<EditText>(R.id.usernameEditText).setText(username)
        activity.findViewById<EditText>(R.id.passwordEditText).setText(password)
        activity.findViewById<CheckBox>(R.id.rememberMeCheckbox).isChecked = rememberMe
        activity.findViewById<Button>(R.id.loginButton).performClick()
    }

    /** Attende che il lavoro su Dispatchers.IO torni sul main looper: chiusura o toast. */
    private fun idleUntil(done: () -> Boolean) {
        // Up to 100 rounds of 50 ms, about five seconds. On timeout it returns quietly and the
        // asserts that follow report the failure.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun openLogin() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun loginFromMenuRemembersCredentialsAndMainReloadsWithCookies() {
        // One response carries both the redirect and TeamIdx, so the activity needs no second
        // request, as the request count of 1 confirms.
        server.enqueue(redirect("http://www.leaguesite.example/revo/index.php")
            .addHeader("Set-Cookie", "TeamIdx=42; Path=/"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_login)
        // The intent of the login screen started for result is reused, so that screen's result can
        // later be fed back to main.
        val forResult = shadowOf(main).nextStartedActivityForResult
        val activity = Robolectric.buildActivity(LoginActivity::class.java, forResult.intent).setup().get()

        login(activity, "mario", "segreta", rememberMe = true)
        idleUntil { activity.isFinishing }

        val request = server.takeRequest()
        assertEquals("POST http://www.leaguesite.example/revo/core_main/login.php HTTP/1.1", request.requestLine)
        assertTrue(request.body.readUtf8().contains("loginuser=mario&loginpwd=segreta&RememberMe=on"))
        assertEquals(1, server.requestCount)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertTrue(result.getBooleanExtra("refresh_needed", false))
        assertTrue(SessionManager(app).isLoggedIn())
        val prefs = app.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        assertEquals("mario", prefs.getString("username", null))

        val webView = main.findViewById<WebView>(R.id.webview)
        // Blanking the page first makes the later lastLoadedUrl prove that the result caused a
        // reload.
        webView.loadUrl("about:blank")
        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, result)
        assertEquals("http://www.leaguesite.example/revo/realtime/realtime.php", shadowOf(webView).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie("http://www.leaguesite.example").contains("TeamIdx=42"))

        val again = openLogin()
        assertEquals("mario", again.findViewById<EditText>(R.id.usernameEditText).text.toString())
        assertEquals("segreta", again.findViewById<EditText>(R.id.passwordEditText).text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.rememberMeCheckbox).isChecked)
    }

    @Test
    fun loginWithoutTeamIdxFetchesHomePage() {
        server.enqueue(redirect("http://www.leaguesite.example/revo/index.php"))
        // The redirect sets no TeamIdx, so the activity fetches the home page, whose response
        // supplies TeamIdx=7.
        server.enqueue(MockResponse().addHeader("Set-Cookie", "TeamIdx=7; Path=/"))
        val prefs = app.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        // A remembered password is stored beforehand, and logging in with the box unchecked must
        // drop both it and the flag. commit writes synchronously, before the activity reads the
        // preferences.
        prefs.edit().putString("password", "vecchia").putBoolean("remember_me", true).commit()
        val activity = openLogin()

        login(activity, "mario", "segreta")
        idleUntil { activity.isFinishing }

        // Drops the login POST so the next call returns the home-page GET.
        server.takeRequest()
        assertEquals("GET http://www.leaguesite.example/revo/index.php HTTP/1.1", server.takeRequest().requestLine)
        assertEquals("7", LoginActivity.getCookieValue("TeamIdx"))
        assertTrue(activity.isFinishing)
        assertFalse(prefs.getBoolean("remember_me", false))
        assertEquals(null, prefs.getString("password", null))
    }

    @Test
    fun failedLoginShowsMessageAndStaysOpen() {
        server.enqueue(redirect("http://www.leaguesite.example/revo/index.php?loginfailed=true"))
        server.enqueue(MockResponse().setResponseCode(500))
        val activity = openLogin()

        login(activity, "mario", "sbagliata")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Login non riuscito", ShadowToast.getTextOfLatestToast())

        login(activity, "mario", "sbagliata")
        // Counts toasts, because the latest text is already non-null after the first attempt.
        idleUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("Login non riuscito (500)", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertFalse(SessionManager(app).isLoggedIn())
    }

    @Test
    fun emptyFieldsShowMessageAndSendNothing() {
        val activity = openLogin()
        // A password of a single space counts as empty. Nothing runs in the background here, so
        // the toast is checked without idling.
        login(activity, "mario", " ")
        assertEquals("Inserisci username e password", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun skipAndBackArrowClose() {
        val skipped = openLogin()
        skipped.findViewById<Button>(R.id.skipButton).performClick()
        assertTrue(skipped.isFinishing)

        val backed = openLogin()
        assertEquals("Accedi", backed.supportActionBar!!.customView.findViewById<TextView>(R.id.app_title).text.toString())
        shadowOf(backed).clickMenuItem(android.R.id.home)
        assertTrue(backed.isFinishing)
    }
}
