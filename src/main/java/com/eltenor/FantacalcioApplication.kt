/*
 * Application subclass whose onCreate only delegates to the platform.
 */
package com.eltenor

import android.app.Application

/**
 * Classe applicazione personalizzata
 */
class FantacalcioApplication : Application() {
    
    override fun onCreate() {
        super.onCreate()
    }
}
