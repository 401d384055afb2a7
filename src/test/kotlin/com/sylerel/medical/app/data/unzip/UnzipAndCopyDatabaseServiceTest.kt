/*
 * Runs the install through Host.install and checks the ordered STATUS broadcasts. Each unzipped
 * file sends a 0 and a 100 pair, followed by a finish with an empty step, or by an error carrying
 * a message when the copy fails.
 */
package com.sylerel.medical.app.data.unzip

import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import com.sylerel.medical.app.Host.install
import com.sylerel.medical.app.Host.rows
import com.sylerel.medical.app.R
import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabaseService.Companion.PROCESS_STATUS_FINISH
import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabaseService.Companion.PROCESS_STATUS_FINISH_WITH_ERROR
import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabaseService.Companion.PROCESS_STATUS_PROCESS
import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabaseService.Companion.STATUS_PROCESS
import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabaseService.Companion.STATUS_PROGRESS
import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabaseService.Companion.STATUS_STEP

@RunWith(RobolectricTestRunner::class)
class UnzipAndCopyDatabaseServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Missing extras read as -1 or null, so an absent value shows up in the assertion.
     */
    private fun steps(statuses: List<Intent>) = statuses.map {
        Triple(it.getIntExtra(STATUS_PROCESS, -1), it.getStringExtra(STATUS_STEP), it.getIntExtra(STATUS_PROGRESS, -1))
    }

    @Test
    fun installsTheDatabaseReportingEachStep() {
        // Without full-text search only the dictionary step is reported.
        val statuses = install(withFulltextSearch = false)

        assertEquals(listOf(Triple(PROCESS_STATUS_PROCESS, "dictionary", 0), Triple(PROCESS_STATUS_PROCESS, "dictionary", 100),
                Triple(PROCESS_STATUS_FINISH, "", 100)), steps(statuses))
        assertEquals(listOf("Anaemia", "Aspirin", "Influenza", "Paracetamol"), rows("titles"))
    }

    @Test
    fun withFulltextSearchInstallsTheIndexThatSearchReads() {
        val statuses = install(withFulltextSearch = true)

        // The dictionary is copied before the index, and each file reports twice.
        assertEquals(listOf("dictionary", "dictionary", "fts", "fts", ""), steps(statuses).map { it.second })
        assertEquals(PROCESS_STATUS_FINISH, steps(statuses).last().first)
        // Only Anaemia matches haemoglobin, so the search read the index that was just installed.
        assertEquals(listOf("Anaemia"), rows("search?filter=haemoglobin&search_by_fulltext=1"))
    }

    @Test
    fun aFailedCopyEndsWithTheError() {
        // A directory at the file's path makes the copy fail when it writes.
        app.getDatabasePath("dictionary").mkdirs()

        val last = install(withFulltextSearch = false).last()

        assertEquals(PROCESS_STATUS_FINISH_WITH_ERROR, last.getIntExtra(STATUS_PROCESS, -1))
        // The failure message is the unziping_error string.
        assertEquals(app.getString(R.string.unziping_error), last.getStringExtra(UnzipAndCopyDatabaseService.STATUS_MESSAGE))
    }
}
