/*
 * Hosts a WebView showing one live-results page, keeps its cookies in line with the login state
 * kept by SessionManager, and injects a script that reports goal and assist rows back through the
 * AndroidInterface bridge. onCreate wires the views and both web clients, starts UpdateService,
 * then loads the page. Every later load (retry button, reload item, logout, a login result asking
 * for a refresh) goes through loadWebContent. The loadFailed flag is shared between loadWebContent
 * and the WebViewClient, so an error view survives the page-finished callback that follows it.
 */
package com.eltenor

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * All view fields are lateinit and assigned in onCreate before setupWebView runs, because
 * setupWebView and the clients it installs read them.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var retryButton: Button
    /**
     * Loaded by every call to loadWebContent; cookie lookups and synchronization elsewhere use the
     * site's bare root instead, so a change of host must be made in all those places.
     */
    private val TARGET_URL = "http://www.leaguesite.example/revo/realtime/realtime.php"
    private lateinit var sessionManager: SessionManager
    /**
     * Links startActivityForResult for LoginActivity to the check in onActivityResult; any other
     * request code is passed over there.
     */
    private val LOGIN_REQUEST_CODE = 1001
    /**
     * Set in onReceivedError and reset at the start of loadWebContent. The WebView still calls
     * onPageFinished after a failed load, so without this flag that callback would hide the error
     * text and retry button that were just shown.
     */
    private var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Inizializza il session manager
        sessionManager = SessionManager(this)

        // Inizializza i componenti UI
        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)
        errorText = findViewById(R.id.error_text)
        retryButton = findViewById(R.id.retry_button)

        // Setup WebView impostazioni
        setupWebView()

        // Setup listener per il pulsante di riprova
        retryButton.setOnClickListener {
            // Retry re-runs the full load path, which also clears loadFailed and re-applies the
            // cookies.
            loadWebContent()
        }

        // Crea il canale di notifiche
        NotificationUtils.createNotificationChannel(this)
        
        // Avvia il servizio di aggiornamento
        val serviceIntent = Intent(this, UpdateService::class.java)
        // Issued on every onCreate, including when the activity is recreated; for a service that
        // is already running, Android delivers another onStartCommand rather than creating a
        // second instance.
        startService(serviceIntent)

        // Carica il contenuto web
        loadWebContent()
    }

    /**
     * Called once from onCreate before the first loadWebContent, so the cookie policy, settings,
     * JS bridge and both clients are in place when the first page starts loading.
     */
    private fun setupWebView() {
        // Configurazioni per la gestione dei cookie
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        
        // Abilita la gestione dei cookie di terze parti
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Forza il flush dei cookie
        CookieManager.getInstance().flush()

        // Impostazioni WebView
        webView.settings.apply {
            // JavaScript must stay on, because both evaluateJavascript in
            // injectScoreDetectionScript and the AndroidInterface bridge depend on it.
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            // Blocks insecure subresources only on secure pages; it has no effect on a page that
            // is itself loaded over plain http.
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            
            // Aggiungi cache control
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            
            // Rimuove il marcatore "; wv" dall'user agent
            userAgentString = userAgentString.replace("; wv", "")
            
            // Salvataggio dei dati dei form, cache e database
            setSaveFormData(true)
            setSavePassword(true)
            setAppCacheEnabled(true)
            setAppCachePath(cacheDir.absolutePath)
            setDatabaseEnabled(true)
        }
        
        // Aggiungi interfaccia JavaScript per comunicare goal/assist
        webView.addJavascriptInterface(WebViewJsInterface(this), "AndroidInterface")

        // WebViewClient per tracciare errori e stati di caricamento
        webView.webViewClient = object : WebViewClient() {
            // Runs for each page that finishes, including in-site navigation, so the detection
            // script is injected into every document the WebView shows, not only TARGET_URL.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Dopo un errore di caricamento resta visibile la vista errore
                if (loadFailed) return
                // Nasconde la progress bar quando la pagina è caricata
                progressBar.visibility = View.GONE
                // Mostra la WebView
                webView.visibility = View.VISIBLE
                // Nascondi la vista errore
                errorText.visibility = View.GONE
                retryButton.visibility = View.GONE
                
                // Inietta JavaScript per rilevare goal e assist
                injectScoreDetectionScript()
                
                Log.d("MainActivity", "Pagina caricata con successo: $url")
            }

            // This overload reports failures of the main resource only. The flag is set before
            // showErrorState, so the onPageFinished that follows returns early.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Mostra la vista errore
                loadFailed = true
                showErrorState()
            }
        }

        // WebChromeClient per la barra di progresso
        webView.webChromeClient = object : WebChromeClient() {
            // newProgress runs from 0 to 100; at 100 the bar is hidden here as well, but revealing
            // the WebView is left to onPageFinished.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                } else {
                    progressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The steps run in order. Cookies are enabled and, when the user is logged in, synchronized
     * before loadUrl so the request can carry them. loadFailed is cleared before the loading state
     * is shown, so an earlier error does not suppress the next onPageFinished.
     */
    private fun loadWebContent() {
        // Forza l'abilitazione dei cookie prima di caricare l'URL
        CookieManager.getInstance().setAcceptCookie(true)
        
        // Log della presenza dei cookie correnti per debug
        val cookies = CookieManager.getInstance().getCookie("http://www.leaguesite.example")
        Log.d("MainActivity", "Cookie prima del caricamento: ${if (cookies != null) "presenti" else "assenti"}")
        
        // Verifica se TeamIdx è presente nei cookie
        if (cookies != null && cookies.contains("TeamIdx=")) {
            // Captures everything after TeamIdx= up to the next semicolon; for example, "a=1;
            // TeamIdx=42; b=2" gives "42". The value is only logged.
            val teamIdxPattern = "TeamIdx=([^;]+)".toRegex()
            val teamIdxMatch = teamIdxPattern.find(cookies)
            if (teamIdxMatch != null) {
                val teamIdxValue = teamIdxMatch.groupValues[1]
                Log.d("MainActivity", "TeamIdx trovato: $teamIdxValue")
            }
        }
        
        // Assicurati che i cookie siano sincronizzati se l'utente è loggato
        if (sessionManager.isLoggedIn()) {
            // Runs only while SessionManager reports a login; for a logged-out user the page loads
            // with whatever CookieManager already holds.
            LoginActivity.synchronizeCookies("http://www.leaguesite.example")
        }
        
        // Mostra lo stato di caricamento
        loadFailed = false
        // Hides the WebView until onPageFinished reveals it, so the previous page is not shown
        // while the new one loads.
        showLoadingState()
        
        // Cancella la cache del WebView
        webView.clearCache(true)

        // Carica l'URL (a questo punto il WebViewClient invocherà onPageFinished
        // che nasconderà la progress bar e mostrerà il contenuto)
        webView.loadUrl(TARGET_URL)
    }

    /**
     * This method, showErrorState and onPageFinished each set all four views at once; the chrome
     * client changes only the progress bar.
     */
    private fun showLoadingState() {
        webView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        errorText.visibility = View.GONE
        retryButton.visibility = View.GONE
    }

    /**
     * Reached only from onReceivedError; the retry button it reveals calls loadWebContent.
     */
    private fun showErrorState() {
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        errorText.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // Back first walks the WebView's own history and leaves the activity only once that
        // history is empty.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * webView.onResume pairs with webView.onPause in onPause. The menu is invalidated because the
     * login state may have changed while another activity was in front, and onCreateOptionsMenu
     * reads SessionManager afresh.
     */
    override fun onResume() {
        super.onResume()
        webView.onResume()
        
        // Aggiorna il menu in onResume per assicurarti che rifletta lo stato corrente
        invalidateOptionsMenu()
        
        // Aggiorna i cookie se l'utente è loggato
        if (sessionManager.isLoggedIn()) {
            // Cookies are re-synchronized on each resume while logged in, but the page is not
            // reloaded here; a reload after login comes only from onActivityResult.
            LoginActivity.synchronizeCookies("http://www.leaguesite.example")
            
            // Log della presenza dei cookie per debug
            val cookies = CookieManager.getInstance().getCookie("http://www.leaguesite.example")
            Log.d("MainActivity", "WebView cookies: ${if (cookies != null) "presenti" else "assenti"}")
        }
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Only RESULT_OK for the login request, with the extra refresh_needed set to true,
        // triggers a reload; a null intent or a missing extra counts as false. The explicit sync
        // here is followed by another inside loadWebContent whenever SessionManager reports a
        // login.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
            val refreshNeeded = data?.getBooleanExtra("refresh_needed", false) ?: false
            if (refreshNeeded) {
                Log.d("MainActivity", "Ricarica pagina dopo il login")
                LoginActivity.synchronizeCookies("http://www.leaguesite.example")
                loadWebContent()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroyed last, after super.onDestroy; until then the anonymous clients installed in
        // setupWebView reference this activity's views.
        webView.destroy()
    }

    /**
     * Rebuilt after every invalidateOptionsMenu, so the login and logout items follow
     * SessionManager, with one shown and the other hidden. The custom action bar is applied again
     * each time the menu is built, not once in onCreate.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        
        // Aggiorna lo stato del pulsante login/logout in base allo stato di login
        val loginMenuItem = menu.findItem(R.id.menu_login)
        loginMenuItem.isVisible = !sessionManager.isLoggedIn()
        
        val logoutMenuItem = menu.findItem(R.id.menu_logout)
        logoutMenuItem.isVisible = sessionManager.isLoggedIn()
        
        // Imposta l'action bar personalizzata
        setupCustomActionBar()
        
        return true
    }
    
    /**
     * Uses ActionBarHelper's defaults: no back arrow, and the title left as the layout sets it.
     */
    private fun setupCustomActionBar() {
        // Configura l'action bar personalizzata
        ActionBarHelper.setupCustomActionBar(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_reload -> {
                Toast.makeText(this, "Ricarica pagina in corso...", Toast.LENGTH_SHORT).show()
                loadWebContent()
                true
            }
            R.id.menu_login -> {
                val intent = Intent(this, LoginActivity::class.java)
                // The outcome comes back to onActivityResult under LOGIN_REQUEST_CODE.
                startActivityForResult(intent, LOGIN_REQUEST_CODE)
                true
            }
            // The session is cleared first, so the following loadWebContent sees isLoggedIn as
            // false and skips cookie synchronization. The cookies are then removed and flushed,
            // and the menu is invalidated so the login item shows again.
            R.id.menu_logout -> {
                // Esegui il logout
                sessionManager.logout()
                
                // Reset dei cookie
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookies(null)
                cookieManager.flush()
                
                // Aggiorna lo stato del menu
                invalidateOptionsMenu()
                
                // Ricarica la pagina
                loadWebContent()
                
                Toast.makeText(this, "Logout effettuato", Toast.LENGTH_SHORT).show()
                true
            }
            R.id.menu_debug -> {
                val intent = Intent(this, DebugActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.menu_info -> {
                val intent = Intent(this, InfoActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.menu_settings -> {
                Toast.makeText(this, "Impostazioni non ancora implementate", Toast.LENGTH_SHORT).show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
    /**
     * Inietta JavaScript nella pagina per monitorare goal e assist
     */
    private fun injectScoreDetectionScript() {
        // Wrapped in an immediately invoked function so its variables stay out of the page's
        // globals. It calls the bridge by the name AndroidInterface given in setupWebView, so both
        // names must match. A MutationObserver on document.body runs the check whenever nodes are
        // added, and setInterval repeats it every 10000 ms. Goal and assist rows are marked
        // data-processed once reported, so each one is sent once per document; rows with no
        // player-name or name child stay unmarked and are checked again.
        val jsCode = """
            (function() {
                // Registra la comunicazione JavaScript-Android
                console.log("Script di monitoraggio goal/assist inizializzato");
                AndroidInterface.log("Script di monitoraggio goal/assist inizializzato");
                
                // Verifica i cookie, in particolare TeamIdx
                AndroidInterface.checkTeamIdxCookie();
                
                // Create a mutation observer to watch for DOM changes
                var observer = new MutationObserver(function(mutations) {
                    mutations.forEach(function(mutation) {
                        // Check if any nodes were added
                        if (mutation.addedNodes.length) {
                            checkForGoalsAndAssists();
                        }
                    });
                });
                
                // Configuration of the observer
                var config = { 
                    childList: true, 
                    subtree: true,
                    characterData: true
                };
                
                // Start observing the document
                observer.observe(document.body, config);
                
                // Function to check for goals and assists
                function checkForGoalsAndAssists() {
                    // Adattiamo i selettori alla struttura del sito fantamaniaci.com
                    // Queste sono selezioni di esempio e potrebbero richiedere aggiustamenti
                    // in base alla struttura effettiva del DOM del sito
                    
                    // Cerchiamo elementi con la classe 'goal-event' o simili
                    var goalRows = document.querySelectorAll('tr.goal-row, tr.new-event, tr[data-event="goal"]');
                    for (var i = 0; i < goalRows.length; i++) {
                        if (!goalRows[i].hasAttribute('data-processed')) {
                            var playerElement = goalRows[i].querySelector('.player-name, .name');
                            if (playerElement) {
                                var player = playerElement.textContent;
                                // Notify Android about the goal
                                AndroidInterface.onGoalDetected(player.trim());
                                AndroidInterface.log("Goal rilevato: " + player.trim());
                                
                                // Mark as processed
                                goalRows[i].setAttribute('data-processed', 'true');
                            }
                        }
                    }
                    
                    // Cerchiamo elementi con la classe 'assist-event' o simili
                    var assistRows = document.querySelectorAll('tr.assist-row, tr.new-assist, tr[data-event="assist"]');
                    for (var i = 0; i < assistRows.length; i++) {
                        if (!assistRows[i].hasAttribute('data-processed')) {
                            var playerElement = assistRows[i].querySelector('.player-name, .name');
                            if (playerElement) {
                                var player = playerElement.textContent;
                                // Notify Android about the assist
                                AndroidInterface.onAssistDetected(player.trim());
                                AndroidInterface.log("Assist rilevato: " + player.trim());
                                
                                // Mark as processed
                                assistRows[i].setAttribute('data-processed', 'true');
                            }
                        }
                    }
                    
                    // Metodo alternativo: ricercare nella pagina per termini come "goal" o "assist"
                    // e notificare se troviamo nuovi aggiornamenti
                    var updates = document.querySelectorAll('.updates .new, .live-updates .new-event');
                    for (var i = 0; i < updates.length; i++) {
                        if (!updates[i].hasAttribute('data-processed')) {
                            var text = updates[i].textContent.toLowerCase();
                            if (text.indexOf('gol') > -1 || text.indexOf('goal') > -1) {
                                var playerMatch = text.match(/([A-Za-z\s]+)\s+gol|([A-Za-z\s]+)\s+goal/i);
                                if (playerMatch && (playerMatch[1] || playerMatch[2])) {
                                    var player = playerMatch[1] || playerMatch[2];
                                    AndroidInterface.onGoalDetected(player.trim());
                                    AndroidInterface.log("Goal rilevato (metodo alternativo): " + player.trim());
                                }
                            } else if (text.indexOf('assist') > -1) {
                                var playerMatch = text.match(/([A-Za-z\s]+)\s+assist/i);
                                if (playerMatch && playerMatch[1]) {
                                    var player = playerMatch[1];
                                    AndroidInterface.onAssistDetected(player.trim());
                                    AndroidInterface.log("Assist rilevato (metodo alternativo): " + player.trim());
                                }
                            }
                            
                            // Mark as processed
                            updates[i].setAttribute('data-processed', 'true');
                        }
                    }
                }
                
                // Initial check
                checkForGoalsAndAssists();
                
                // Esegui un controllo periodico ogni 10 secondi
                setInterval(checkForGoalsAndAssists, 10000);
            })();
        """.trimIndent()
        
        // The null callback discards the script's result. In the fallback pass the text is
        // lower-cased first, so a row reading "Abc gol 45'" becomes "abc gol 45'", the first regex
        // group captures "abc", and onGoalDetected receives the lower-case name. Update rows are
        // marked processed even when no name is found.
        webView.evaluateJavascript(jsCode, null)
    }
}
