/*
 * Runs database setup on the IntentService worker thread. It initializes the shared helper's
 * database, optionally sets up full-text search, verifies the result and closes the helper.
 * Progress goes out as broadcasts with action STATUS, restricted to the app's package, carrying
 * progress, status code, step name and message extras. As a ProcessNotify, the service reports
 * intermediate steps through setProgress. startUnzip queues requests, and the service handles them
 * one at a time.
 */
package com.sylerel.medical.app.data.unzip

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteException

import com.sylerel.medical.app.R
import com.sylerel.medical.app.application.MyApplication
import com.sylerel.medical.app.data.databases.RefContentDBHelper
import com.sylerel.medical.app.utils.Log

class UnzipAndCopyDatabaseService : IntentService("UnzipAndCopyDatabaseService"), ProcessNotify {
    /**
     * Turns an SQLiteException from the helper's check into false, so the caller records an error
     * message; any other exception type propagates to handleActionUnzip's catch.
     */
    private fun testDataBase(helper: RefContentDBHelper, usingExternalFts: Boolean): Boolean {
        return try {
            helper.testDataBase(usingExternalFts)
            true
        } catch (e: SQLiteException) {
            Log.e("UNZIP", e) { "database test failed" }
            false
        }
    }

    private fun handleActionUnzip(withExternalFulltextSearch: Boolean) {
        val helper = MyApplication.get().repoData.value
        var errMsg = ""
        try {
            // The service is passed in, and it is both a Context and a ProcessNotify.
            helper.initDatabase(this)
            if (withExternalFulltextSearch) {
                helper.initFTS(this)
            }
            errMsg += if (testDataBase(helper, withExternalFulltextSearch)) "" else resources
                .getString(R.string.unziping_error)
            // This line is reached only if no earlier step threw an exception.
            helper.close()
        } catch (e: Throwable) {
            Log.e("UNZIP", e) { "unzip failed" }
            errMsg = resources.getString(R.string.unziping_error)
        }
        // Sent on every path, so receivers always get progress 100 and a finish status; after a
        // caught exception it is FINISH_WITH_ERROR.
        notifyStatus("", 100, if (errMsg.isEmpty()) PROCESS_STATUS_FINISH else PROCESS_STATUS_FINISH_WITH_ERROR, errMsg)
    }

    private fun notifyStatus(nameStep: String, progress: Int, processStatus: Int, errMsg: String) {
        val localIntent = Intent(STATUS)
        localIntent.putExtra(STATUS_PROGRESS, progress)
        localIntent.putExtra(STATUS_PROCESS, processStatus)
        localIntent.putExtra(STATUS_STEP, nameStep)
        localIntent.putExtra(STATUS_MESSAGE, errMsg)
        // setPackage limits delivery to receivers inside this app.
        localIntent.setPackage(MyApplication.appContext.packageName)
        sendBroadcast(localIntent)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            if (ACTION_START_UNZIP == action) {
                // A missing extra defaults to false, so full-text setup and its test are skipped.
                val withFulltextSearch = intent.getBooleanExtra("withFulltextSearch", false)
                handleActionUnzip(withFulltextSearch)
            }
        }
    }

    /**
     * Sends intermediate steps with an empty message; the final progress of 100 comes from
     * handleActionUnzip.
     */
    override fun setProgress(nameStep: String, progress: Int) {
        notifyStatus(nameStep, progress, PROCESS_STATUS_PROCESS, "")
    }

    companion object {
        private const val ACTION_START_UNZIP = "com.sylerel.medical.app.data.unzip.action.ACTION_START_UNZIP"

        /**
         * Starts this service to perform action Unzip data base files. If
         * the service is already performing a task this action will be queued.
         *
         * @see IntentService
         */
        fun startUnzip(context: Context, withFulltextSearch: Boolean) {
            val intent = Intent(context, UnzipAndCopyDatabaseService::class.java)
            intent.action = ACTION_START_UNZIP
            intent.putExtra("withFulltextSearch", withFulltextSearch)
            context.startService(intent)
        }

        private const val APP_UPDATE_CHANNEL_ID = "com.soft24hours.dictionaries.dictionary25.update"
        /**
         * Values carried in the STATUS_PROCESS extra. PROCESS is sent during steps, and FINISH or
         * FINISH_WITH_ERROR is sent once at the end; this class never sends INIT.
         */
        const val PROCESS_STATUS_INIT = 0
        const val PROCESS_STATUS_PROCESS = 1
        const val PROCESS_STATUS_FINISH = 2
        const val PROCESS_STATUS_FINISH_WITH_ERROR = 3
        const val STATUS = "com.sylerel.medical.app.data.unzip.action.STATUS"
        const val STATUS_PROCESS = "process_status"
        const val STATUS_PROGRESS = "progress"
        const val STATUS_STEP = "step"
        const val STATUS_MESSAGE = "message"
        private const val IdNotify = 1
    }
}
