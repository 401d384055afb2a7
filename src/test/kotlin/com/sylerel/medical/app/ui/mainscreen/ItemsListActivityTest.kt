/*
 * Checks a fresh start from end to end: the install finishes with the four titles shown by name,
 * and onCreate leaves three reminders enqueued.
 */
package com.sylerel.medical.app.ui.mainscreen

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import com.sylerel.medical.app.Host

@RunWith(RobolectricTestRunner::class)
class ItemsListActivityTest {
    @Test
    fun firstStartInstallsTheDatabaseShowsTheTitlesAndSchedulesThreeReminders() {
        val activity = Host.launchApp()

        val titles = (0 until activity.listAdapter.count).map { activity.listAdapter.getItem(it) }
        assertEquals(listOf("Anaemia", "Aspirin", "Influenza", "Paracetamol"), titles)
        val reminders = WorkManager.getInstance(activity).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        // Exactly three, one per reminder, since onCreate schedules them with rewrite on.
        assertEquals(3, reminders.size)
    }
}
