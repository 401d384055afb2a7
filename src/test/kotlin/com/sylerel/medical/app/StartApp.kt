/*
 * A Robolectric test that launches the app and prints the listed titles and each enqueued reminder
 * with its delay, soonest first.
 */
package com.sylerel.medical.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (left out of the test run): starts the app under Robolectric, its host
 * here, and prints what the screen shows and which reminders wait.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Host.launchApp()
        println("Titles shown:")
        for (i in 0 until activity.listAdapter.count) println("  ${activity.listAdapter.getItem(i)}")
        println("Reminders enqueued:")
        // Delays are shown in whole hours, so 86_400_000 ms prints as 24. first throws if a work
        // has no tag starting with reminder.
        WorkManager.getInstance(activity).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                .sortedBy { it.initialDelayMillis }
                .forEach { println("  in ${it.initialDelayMillis / 3_600_000} hours: ${it.tags.first { t -> t.startsWith("reminder") }}") }
    }
}
