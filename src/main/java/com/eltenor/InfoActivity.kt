/*
 * Shows the app's version name and build number under the shared custom action bar, with a back
 * arrow that returns through the normal back handling.
 */
package com.eltenor

import android.content.pm.PackageInfo
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class InfoActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        
        // Configura l'action bar personalizzata
        ActionBarHelper.setupCustomActionBar(this, true, "Info")
        
        // Recupera e mostra la versione dell'app
        val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        val versionName = packageInfo.versionName
        // From API 28 (P) the long version code is read; older releases expose only the int
        // versionCode, widened to Long so both branches give the same type.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
        
        val versionTextView = findViewById<TextView>(R.id.app_version)
        versionTextView.text = "Versione: $versionName (build $versionCode)"
    }
    
    /**
     * The up arrow enabled through ActionBarHelper is routed to back handling; returning true
     * marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
