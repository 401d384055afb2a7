/*
 * The start screen lists the titles at once when the database file is already in place. Otherwise
 * it starts the unzip service and waits for a STATUS broadcast, then lists the titles or shows the
 * error in a toast. Titles come through the content provider, not from the helper directly. Every
 * onCreate also reschedules the three reminders with rewrite set, which replaces any that are
 * still waiting.
 */
package com.sylerel.medical.app.ui.mainscreen

import android.app.ListActivity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter

import androidx.core.content.ContextCompat

import com.sylerel.medical.app.R
import com.sylerel.medical.app.application.MyApplication
import com.sylerel.medical.app.data.databases.RefContentDBHelper
import com.sylerel.medical.app.data.providers.RefContentProvider
import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabaseService
import com.sylerel.medical.app.ui.features.common.reminder.ReminderWorker
import com.sylerel.medical.app.utils.FeaturesUtils

/**
 * The start: installs the database on first start, shows the titles and schedules the reminders anew.
 */
class ItemsListActivity : ListActivity() {
    /**
     * Progress broadcasts are ignored; only the finish and error statuses do anything.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(UnzipAndCopyDatabaseService.STATUS_PROCESS, 0)) {
                UnzipAndCopyDatabaseService.PROCESS_STATUS_FINISH -> showTitles()
                UnzipAndCopyDatabaseService.PROCESS_STATUS_FINISH_WITH_ERROR ->
                    MyApplication.showToast(intent.getStringExtra(UnzipAndCopyDatabaseService.STATUS_MESSAGE).orEmpty())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the service is started, so no finish broadcast is sent before the
        // receiver listens. Not exported, so only broadcasts from inside the app arrive. onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(this, statusReceiver, IntentFilter(UnzipAndCopyDatabaseService.STATUS),
                ContextCompat.RECEIVER_NOT_EXPORTED)
        // Only checks that the file exists, not what it contains.
        if (getDatabasePath(RefContentDBHelper.DB_NAME).exists()) {
            showTitles()
        } else {
            // The full-text index is copied only when the module named by ftsFeatureName is
            // installed.
            UnzipAndCopyDatabaseService.startUnzip(this,
                    FeaturesUtils.manager.installedModules.contains(FeaturesUtils.ftsFeatureName))
        }
        ReminderWorker.ReminderScheduler(this).scheduleReminders(
                title1 = getString(R.string.reminder_title_1), contentText1 = getString(R.string.reminder_text_1),
                title2 = getString(R.string.reminder_title_2), contentText2 = getString(R.string.reminder_text_2),
                title3 = getString(R.string.reminder_title_3), contentText3 = getString(R.string.reminder_text_3),
                rewrite = true)
    }

    override fun onDestroy() {
        unregisterReceiver(statusReceiver)
        super.onDestroy()
    }

    private fun showTitles() {
        val titles = mutableListOf<String>()
        contentResolver.query(TITLES, null, null, null, null)?.use {
            // The provider must return a name column, or getColumnIndexOrThrow throws; a null
            // cursor leaves the list empty.
            while (it.moveToNext()) titles += it.getString(it.getColumnIndexOrThrow("name"))
        }
        listAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, titles)
    }

    companion object {
        private val TITLES = Uri.parse("content://${RefContentProvider.AUTHORITY}/titles")
    }
}
