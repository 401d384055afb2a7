/*
 * Application that stores itself in a static during onCreate so any code can reach the context,
 * builds the one database helper on demand, and gives WorkManager a default configuration when it
 * starts on first use.
 */
package com.sylerel.medical.app.application

import android.app.Application
import android.content.Context
import android.widget.Toast

import androidx.work.Configuration

import com.sylerel.medical.app.data.databases.RefContentDBHelper

/**
 * Holds the app's one RefContentDBHelper. As the Configuration.Provider it lets WorkManager start on
 * its first use.
 */
open class MyApplication : Application(), Configuration.Provider {
    /**
     * A Lazy, so the helper is built on the first read of repoData.value.
     */
    val repoData = lazy { RefContentDBHelper(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        /**
         * As a lateinit, reading it before onCreate runs throws.
         */
        private lateinit var instance: MyApplication

        fun get(): MyApplication = instance

        val appContext: Context
            get() = instance.applicationContext

        fun showToast(text: String) {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show()
        }
    }
}
