/*
 * Signs a user in to a web site by posting its login form over HTTP and judging success from the
 * redirect target or the page text. It then hands the session cookies to the app's WebView and
 * finishes with a result. onCreate wires the form and refills saved credentials, and the login
 * button leads to performLogin, which sends the request on an IO coroutine and returns to the main
 * thread to decide the outcome. On success, handleSuccessfulLogin stores or clears credentials,
 * marks the session, and may fetch the home page once more to obtain a TeamIdx cookie before
 * completeLoginProcess copies cookies and closes. The companion's cookieManager is the single
 * store shared by every HTTP client built here and by the static helpers.
 */
package com.eltenor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.net.CookieManager
import java.net.CookiePolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class LoginActivity : AppCompatActivity() {

    private lateinit var usernameEditText: TextInputEditText
    private lateinit var passwordEditText: TextInputEditText
    private lateinit var rememberMeCheckbox: CheckBox
    private lateinit var loginButton: Button
    private lateinit var skipButton: Button
    /**
     * Typed as a plain View because only its visibility is ever changed, in showLoading.
     */
    private lateinit var progressBar: View
    
    companion object {
        /**
         * Held in the companion so the store outlives this activity and can be read from
         * elsewhere; ACCEPT_ALL keeps cookies from any host, including ones set during redirects.
         */
        val cookieManager: CookieManager = CookieManager().apply {
            setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        }
        
        /**
         * Linear scan that returns the value of the first cookie with a matching name, whatever
         * its domain or path; it returns null when no such cookie exists, for example before any
         * login.
         */
        fun getCookieValue(name: String): String? {
            val cookies = cookieManager.cookieStore.cookies
            for (cookie in cookies) {
                if (cookie.name == name) {
                    return cookie.value
                }
            }
            return null
        }
        
        /**
         * Copies every stored cookie into the WebView's cookie manager under the given url so
         * pages loaded in a WebView share the session. Each cookie is rebuilt as a string with
         * only name, value, domain and path, so no expiry is carried over and the WebView keeps
         * them as session cookies.
         */
        fun synchronizeCookies(url: String) {
            val cookies = cookieManager.cookieStore.cookies
            Log.d("CookieSync", "Cookie da sincronizzare: $cookies")
            
            for (cookie in cookies) {
                val cookieString = "${cookie.name}=${cookie.value}; domain=${cookie.domain}; path=${cookie.path}"
                android.webkit.CookieManager.getInstance().setCookie(url, cookieString)
                
                // Log per debugging di TeamIdx
                if (cookie.name == "TeamIdx") {
                    Log.d("CookieSync", "TeamIdx cookie trovato e sincronizzato: ${cookie.value}")
                }
            }
            
            // Verifica i cookie in WebView dopo la sincronizzazione
            Log.d("CookieSync", "WebView cookies dopo sincronizzazione: ${android.webkit.CookieManager.getInstance().getCookie(url)}")
            
            // Forza la sincronizzazione
            android.webkit.CookieManager.getInstance().flush()
        }
    }
    
    val loginUrl = "http://www.leaguesite.example/revo/core_main/login.php"
    val baseUrl = "http://www.leaguesite.example/revo/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        
        // Configura l'action bar con titolo localizzato
        ActionBarHelper.setupCustomActionBar(this, true, getString(R.string.login_title))

        // The lateinit views are assigned here before any listener or showLoading can use them;
        // touching them earlier throws UninitializedPropertyAccessException.
        usernameEditText = findViewById(R.id.usernameEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        rememberMeCheckbox = findViewById(R.id.rememberMeCheckbox)
        loginButton = findViewById(R.id.loginButton)
        skipButton = findViewById(R.id.skipButton)
        progressBar = findViewById(R.id.progressBar)

        // Setup login button
        loginButton.setOnClickListener {
            // Both fields are trimmed, so surrounding spaces in a password are not sent; input
            // that is empty after trimming stops at the toast and no request is made.
            val username = usernameEditText.text.toString().trim()
            val password = passwordEditText.text.toString().trim()
            
            if (username.isNotEmpty() && password.isNotEmpty()) {
                performLogin(username, password, rememberMeCheckbox.isChecked)
            } else {
                Toast.makeText(this, "Inserisci username e password", Toast.LENGTH_SHORT).show()
            }
        }
        
        // Setup skip button
        skipButton.setOnClickListener {
            // Finishing without setResult returns RESULT_CANCELED to the caller, with no refresh
            // flag.
            finish()
        }
        
        // Verifica se ci sono credenziali salvate
        val prefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        // Credentials are refilled only when handleSuccessfulLogin earlier stored remember_me as
        // true; the empty-string defaults cover missing keys.
        if (prefs.getBoolean("remember_me", false)) {
            usernameEditText.setText(prefs.getString("username", ""))
            passwordEditText.setText(prefs.getString("password", ""))
            rememberMeCheckbox.isChecked = true
        }
    }
    
    /**
     * Disables the buttons first, then does all network work on an IO coroutine; every toast and
     * UI decision is made back on Main through withContext.
     */
    private fun performLogin(username: String, password: String, rememberMe: Boolean) {
        showLoading(true)
        
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Configura il client HTTP con logging per debug
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    // HEADERS logs request and response lines and headers but not bodies, so the
                    // form fields themselves are not logged by this interceptor.
                    level = HttpLoggingInterceptor.Level.HEADERS
                }
                
                // A fresh client per attempt, sharing cookieManager through JavaNetCookieJar, so
                // cookies set by the login response land in the shared store. Redirects are turned
                // off so the 302 and its Location header reach the checks below instead of being
                // followed.
                val client = OkHttpClient.Builder()
                    .cookieJar(JavaNetCookieJar(cookieManager))
                    .followRedirects(false)
                    .addInterceptor(loggingInterceptor)
                    .build()
                
                // Prepara i parametri di login inviando sia le credenziali che il flag RememberMe
                val formBody = FormBody.Builder()
                    .add("loginuser", username)
                    .add("loginpwd", password)
                    .add("RememberMe", if (rememberMe) "on" else "off")
                    .add("action", "login")
                    .add("login", "Accedi")  // Il valore del pulsante di invio
                    .build()
                
                // The form sends RememberMe as "on" or "off" together with the action and login
                // fields the site's form posts.
                Log.d("LoginActivity", "Tentativo di login con: $username, RememberMe=${if (rememberMe) "on" else "off"}")
                
                // Execute login request
                val request = Request.Builder()
                    .url(loginUrl)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml")
                    .addHeader("Referer", baseUrl)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
                    .post(formBody)
                    .build()
                
                // execute blocks this IO thread; connection failures throw and reach the catch
                // below.
                val response = client.newCall(request).execute()
                // Legge il corpo sul thread IO (la lettura chiude anche la risposta)
                val responseBody = response.body?.string() ?: ""
                
                // The body was already read on IO, so here response is used only for its code and
                // headers, which stay available after the body is consumed.
                withContext(Dispatchers.Main) {
                    val redirectUrl = response.header("Location")
                    Log.d("LoginActivity", "Codice risposta: ${response.code}, Redirect URL: $redirectUrl")
                    Log.d("LoginActivity", "Headers: ${response.headers}")
                    
                    // A 302 with a Location is judged by its target, any other 2xx by scanning the
                    // body, and anything else is an error. Example: Location
                    // index.php?loginfailed=true gives the failure toast; index.php?page=x
                    // succeeds; a redirect to another page also goes to handleSuccessfulLogin.
                    if (response.code == 302 && redirectUrl != null) {
                        Log.d("LoginActivity", "Rilevato redirect (302) a: $redirectUrl")
                        
                        // Se il login ha successo, dovremmo essere reindirizzati all'index senza il parametro loginfailed
                        if (redirectUrl == "http://www.leaguesite.example/revo/index.php" || 
                            redirectUrl.startsWith("http://www.leaguesite.example/revo/index.php?")) {
                            
                            // Reached only for index.php targets, so loginfailed=true anywhere in
                            // the query string counts as failure.
                            if (redirectUrl.contains("loginfailed=true")) {
                                // Login fallito
                                Log.d("LoginActivity", "Login fallito: URL contiene loginfailed=true")
                                Toast.makeText(
                                    this@LoginActivity,
                                    getString(R.string.login_failed),
                                    Toast.LENGTH_SHORT
                                ).show()
                                showLoading(false)
                            } else {
                                // Login riuscito
                                Log.d("LoginActivity", "Login riuscito: redirect alla pagina principale")
                                handleSuccessfulLogin(username, password, rememberMe, response)
                            }
                        } else {
                            // Redirect inaspettato, potrebbe essere comunque un successo
                            Log.d("LoginActivity", "Redirect a un URL inaspettato, potrebbe comunque essere OK")
                            // Only the index.php branch inspects the query; every other redirect
                            // target is handed on as a success.
                            handleSuccessfulLogin(username, password, rememberMe, response)
                        }
                    } else if (response.isSuccessful) {
                        // Ottieni il corpo della risposta per ulteriori controlli
                        Log.d("LoginActivity", "Risposta OK (200), contenuto: ${responseBody.take(200)}...")
                        
                        // Verificando sopra la pagina di login, possiamo verificare se c'è un errore
                        if (responseBody.contains("loginfailed=true") || 
                            responseBody.contains("Login failed") ||
                            responseBody.contains("Username o password errati")) {
                            // Login fallito
                            Log.d("LoginActivity", "Login fallito: contenuto della risposta indica errore")
                            Toast.makeText(
                                this@LoginActivity,
                                getString(R.string.login_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // Assumiamo che il login abbia avuto successo se la risposta è OK (200)
                            Log.d("LoginActivity", "Login potrebbe essere riuscito: nessun errore evidente")
                            // A 2xx page with none of the three case-sensitive failure markers is
                            // taken as success.
                            handleSuccessfulLogin(username, password, rememberMe, response)
                        }
                        // Runs on both branches; on success handleSuccessfulLogin may still be
                        // waiting on its extra request, so the buttons are re-enabled before
                        // completeLoginProcess finishes.
                        showLoading(false)
                    } else {
                        // Errore nell'autenticazione
                        Log.d("LoginActivity", "Errore nella risposta (${response.code}): ${responseBody.take(200)}...")
                        
                        // Covers codes outside 2xx, including a 302 without Location and other 3xx
                        // since redirects are not followed. Example: a 500 shows the login_failed
                        // text followed by "(500)".
                        Toast.makeText(
                            this@LoginActivity,
                            "${getString(R.string.login_failed)} (${response.code})",
                            Toast.LENGTH_SHORT
                        ).show()
                        
                        showLoading(false)
                    }
                }
            } catch (e: Exception) {
                // Any exception from building, sending or reading the request is shown on Main,
                // falling back to login_failed when the message is null.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@LoginActivity,
                        e.message ?: getString(R.string.login_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                    
                    showLoading(false)
                }
            }
        }
    }
    
    /**
     * Runs on the main thread. With rememberMe the credentials go to LoginPrefs for onCreate to
     * refill; otherwise the whole LoginPrefs file is cleared, remember_me included. apply writes
     * in the background.
     */
    private fun handleSuccessfulLogin(username: String, password: String, rememberMe: Boolean, response: Response) {
        // Salva le credenziali se richiesto
        if (rememberMe) {
            val prefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
            with(prefs.edit()) {
                putString("username", username)
                putString("password", password)
                putBoolean("remember_me", true)
                apply()
            }
        } else {
            // Rimuove le credenziali salvate in precedenza
            getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).edit().clear().apply()
        }
        
        // Salva lo stato di login usando SessionManager
        val sessionManager = SessionManager(this@LoginActivity)
        // Set before any cookie check, so the session counts as logged in even if TeamIdx is never
        // obtained.
        sessionManager.setLoggedIn(true)
        
        // Registra i cookie per diagnostiche
        val cookieHeaders = response.headers("Set-Cookie")
        // These headers list only the cookies set by this one response, not those already in the
        // store.
        Log.d("LoginActivity", "Header Set-Cookie nella risposta: $cookieHeaders")
        
        // Verifica se possiamo ottenere il cookie TeamIdx
        val teamIdxValue = getCookieValue("TeamIdx")
        // When TeamIdx is missing, one GET of index.php with the shared store gives the server a
        // chance to set it; both the success and the exception path end in completeLoginProcess,
        // so the activity finishes either way.
        if (teamIdxValue == null) {
            // Se non riusciamo a ottenere TeamIdx, proviamo a fare una richiesta supplementare
            // per ottenere la pagina home e i cookie aggiornati
            Log.d("LoginActivity", "Cookie TeamIdx non trovato, effettuo richiesta supplementare")
            
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // This client uses the default redirect handling, unlike the login client, so
                    // cookies set along a redirect chain are stored too.
                    val client = OkHttpClient.Builder()
                        .cookieJar(JavaNetCookieJar(cookieManager))
                        .build()
                    
                    // Effettua una richiesta GET alla home page
                    val homeRequest = Request.Builder()
                        .url("http://www.leaguesite.example/revo/index.php")
                        .get()
                        .build()
                    
                    val homeResponse = client.newCall(homeRequest).execute()
                    // The body is closed unread; the status code stays readable for the log on
                    // Main.
                    homeResponse.close()
                    
                    withContext(Dispatchers.Main) {
                        Log.d("LoginActivity", "Risposta dalla home page: ${homeResponse.code}")
                        Log.d("LoginActivity", "Cookie dopo richiesta home page: ${cookieManager.cookieStore.cookies}")
                        
                        // Verifica di nuovo se abbiamo il cookie TeamIdx
                        val teamIdx = getCookieValue("TeamIdx")
                        Log.d("LoginActivity", "TeamIdx cookie dopo richiesta home: $teamIdx")
                        
                        // TeamIdx may still be null here; it is only logged and does not block
                        // completion.
                        completeLoginProcess()
                    }
                } catch (e: Exception) {
                    Log.e("LoginActivity", "Errore nella richiesta supplementare: ${e.message}")
                    withContext(Dispatchers.Main) {
                        completeLoginProcess()
                    }
                }
            }
        } else {
            // Abbiamo già trovato TeamIdx, andiamo avanti
            Log.d("LoginActivity", "Cookie TeamIdx trovato: $teamIdxValue")
            completeLoginProcess()
        }
    }
    
    /**
     * Needs the session cookies already in the store: they are copied to the WebView, then
     * RESULT_OK with refresh_needed=true is returned so the caller can reload.
     */
    private fun completeLoginProcess() {
        // Importante: sincronizza tutti i cookie con la WebView prima di chiudere l'activity
        synchronizeCookies("http://www.leaguesite.example")
        
        // Log dei cookie per debugging
        Log.d("LoginActivity", "Cookie dopo il login: ${cookieManager.cookieStore.cookies}")
        Log.d("LoginActivity", "WebView cookies: ${android.webkit.CookieManager.getInstance().getCookie("http://www.leaguesite.example")}")
        
        Toast.makeText(
            this@LoginActivity,
            getString(R.string.login_successful),
            Toast.LENGTH_SHORT
        ).show()
        
        showLoading(false)
        
        // Add refresh flag to the result intent
        val resultIntent = Intent()
        resultIntent.putExtra("refresh_needed", true)
        // setResult has to come before finish for the caller to receive this intent.
        setResult(RESULT_OK, resultIntent)
        finish()
    }
    
    /**
     * The toolbar up arrow behaves like Back, which finishes without a result set here.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    
    /**
     * Shows the spinner and disables both buttons together, so neither a second login nor a skip
     * can start while a request is in flight.
     */
    private fun showLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        loginButton.isEnabled = !isLoading
        skipButton.isEnabled = !isLoading
    }
}
