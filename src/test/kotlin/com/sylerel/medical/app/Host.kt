/*
 * Test helpers that drive the app's install and screens on Robolectric's main looper. install and
 * launchApp both start the unzip service and then run it by hand with runStartedService, because
 * Robolectric only records the start. waitFor then idles the looper until the outcome shows. rows
 * reads one column back from the content provider.
 */
package com.sylerel.medical.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabaseService
import com.sylerel.medical.app.ui.mainscreen.ItemsListActivity

/**
 * Does the host's part that Robolectric leaves undone: it only records started services and runs the
 * main looper when asked.
 */
object Host {
    const val BASE = "content://com.soft24hours.dictionaries.dictionary25.base"

    /**
     * Runs up to 500 rounds of idling the main looper, checking, and sleeping 20 ms, about ten
     * seconds in all, then fails. Idling comes first so queued broadcasts and callbacks run before
     * each check.
     */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Runs the service that the app last asked for, as the system would. */
    fun runStartedService() {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // Takes the next recorded start intent and runs it through create and one onStartCommand
        // with start id 1; it assumes that intent is for the unzip service.
        Robolectric.buildService(UnzipAndCopyDatabaseService::class.java, intent).create().startCommand(0, 1)
    }

    /** Installs the database as the app does and returns the STATUS broadcasts, the finish last. */
    fun install(withFulltextSearch: Boolean): List<Intent> {
        val app = RuntimeEnvironment.getApplication()
        val statuses = mutableListOf<Intent>()
        // Registered before the start so every status is captured; it stays registered afterwards.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                statuses += intent
            }
        }, IntentFilter(UnzipAndCopyDatabaseService.STATUS), Context.RECEIVER_NOT_EXPORTED)
        UnzipAndCopyDatabaseService.startUnzip(app, withFulltextSearch)
        runStartedService()
        waitFor("the install") {
            statuses.any { it.getIntExtra(UnzipAndCopyDatabaseService.STATUS_PROCESS, -1) >= UnzipAndCopyDatabaseService.PROCESS_STATUS_FINISH }
        }
        return statuses
    }

    /** One column of what the provider answers for BASE/path. */
    fun rows(path: String, column: String = "name", projection: Array<String>? = null): List<String> =
            RuntimeEnvironment.getApplication().contentResolver.query(Uri.parse("$BASE/$path"), projection, null, null, null)!!
                .use { generateSequence { if (it.moveToNext()) it.getString(it.getColumnIndexOrThrow(column)) else null }.toList() }

    /** Launches the app on a fresh install and waits until it shows its titles. */
    fun launchApp(): ItemsListActivity {
        // setup drives onCreate through onResume, and on a fresh install onCreate starts the unzip
        // service.
        val activity = Robolectric.buildActivity(ItemsListActivity::class.java).setup().get()
        runStartedService()
        waitFor("the titles") { activity.listAdapter?.isEmpty == false }
        return activity
    }
}
