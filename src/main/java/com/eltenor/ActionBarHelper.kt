package com.eltenor

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

object ActionBarHelper {
    
    fun setupCustomActionBar(activity: AppCompatActivity, showBackButton: Boolean = false, title: String? = null) {
        val actionBar = activity.supportActionBar ?: return
        
        // Imposta l'action bar personalizzata
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayShowCustomEnabled(true)
        
        // Carica la vista personalizzata
        val customView: View = LayoutInflater.from(activity).inflate(R.layout.custom_action_bar, null)
        
        // Imposta la vista personalizzata nell'action bar
        actionBar.setCustomView(customView)
        
        // Fai in modo che la vista personalizzata riempia l'action bar
        val params = ActionBar.LayoutParams(
            ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.MATCH_PARENT
        )
        actionBar.setCustomView(customView, params)
        
        // Mostra il pulsante di navigazione indietro se richiesto
        if (showBackButton) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back)
        }
        
        // Modifica il titolo se fornito
        if (title != null) {
            val titleView = customView.findViewById<TextView>(R.id.app_title)
            titleView.text = title
        }
    }
}
