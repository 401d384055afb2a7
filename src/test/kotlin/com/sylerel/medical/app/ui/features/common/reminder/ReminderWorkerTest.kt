/*
 * Tests reminder scheduling and the worker under a WorkManager whose clock is Robolectric's
 * uptime, so idleFor can pass the 24, 48 and 96 hour delays in virtual time. Each work is found by
 * its per-reminder tag. A rewrite can leave old work under the same tag, so reminder picks the
 * unfinished one, while state expects exactly one. Notifications are read from the shadow
 * NotificationManager.
 */
package com.sylerel.medical.app.ui.features.common.reminder

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock

import androidx.work.Clock
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import com.sylerel.medical.app.Host
import com.sylerel.medical.app.application.MyApplication
import com.sylerel.medical.app.ui.mainscreen.ItemsListActivity

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = ReminderWorkerTest.ClockedApplication::class)
class ReminderWorkerTest {
    /** The app, with WorkManager on Robolectric's clock so that idleFor lets the delays pass. */
    class ClockedApplication : MyApplication() {
        /**
         * MyApplication is the Configuration.Provider, so a WorkManager built on demand takes this
         * clock.
         */
        override val workManagerConfiguration: Configuration
            get() = Configuration.Builder().setClock(object : Clock {
                override fun currentTimeMillis() = SystemClock.uptimeMillis()
            }).build()

        override fun onCreate() {
            // Resetting after super.onCreate means the next getInstance builds WorkManager anew
            // for this application.
            super.onCreate()
            // WorkManager keeps its instance in statics, bound to the previous test's application.
            for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
                WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val workManager = WorkManager.getInstance(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun schedule(rewrite: Boolean) = ReminderWorker.ReminderScheduler(app).scheduleReminders(
            title1 = "Title 1", contentText1 = "Text 1", title2 = "Title 2", contentText2 = "Text 2",
            title3 = "Title 3", contentText3 = "Text 3", rewrite = rewrite)

    /**
     * One tag per reminder number, shared by every work ever scheduled under that number.
     */
    private fun works(n: Int) = workManager.getWorkInfosByTag("reminder_${n}_com.soft24hours.dictionaries.dictionary25").get()

    private fun reminder(n: Int): WorkInfo = works(n).single { !it.state.isFinished }

    private fun state(n: Int) = works(n).single().state

    @Test
    fun schedulesThreeDelayedRemindersWithTheirTexts() {
        schedule(rewrite = true)

        // Reminder n waits 24, 48 or 96 hours and carries Title n and Text n.
        for ((n, hours) in listOf(1 to 24L, 2 to 48L, 3 to 96L)) {
            val work = reminder(n)
            assertEquals(WorkInfo.State.ENQUEUED, work.state)
            assertEquals(TimeUnit.HOURS.toMillis(hours), work.initialDelayMillis)
            val workSpecs = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
            // The input Data is read from WorkManager's own database, because WorkInfo carries no
            // input.
            val input = CompletableFuture.supplyAsync { workSpecs.getWorkSpec(work.id.toString())!!.input }.get()
            assertEquals("Title $n", input.getString(ReminderWorker.KEY_TITLE))
            assertEquals("Text $n", input.getString(ReminderWorker.KEY_CONTENT_TEXT))
        }
    }

    @Test
    fun after25HoursOnlyTheFirstHasPostedItsNotification() {
        // Granted so the worker's notification is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        schedule(rewrite = true)
        works(3) // answered once the enqueue has finished

        // 25 virtual hours pass the first delay of 24 but not those of 48 or 96.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25))
        Host.waitFor("the first reminder") { state(1) == WorkInfo.State.SUCCEEDED }

        assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.ENQUEUED), listOf(state(2), state(3)))
        // single fails if reminder 2 or 3 also posted.
        val notification = notifications.single()
        assertEquals("Title 1", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Text 1", notification.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification opens the start screen.
        assertEquals(ItemsListActivity::class.java.name,
                shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun rewriteReplacesAnEnqueuedReminderAndOtherwiseKeepsIt() {
        schedule(rewrite = true)
        val first = reminder(1).id

        // Without rewrite the enqueued reminder is kept with the same id; with rewrite a new work
        // with a new id takes its place.
        schedule(rewrite = false)
        assertEquals(first, reminder(1).id)
        schedule(rewrite = true)
        assertNotEquals(first, reminder(1).id)
    }

    @Test
    fun aReminderWithoutInputPostsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // There is no input data, so the title and text are missing; the work still succeeds but
        // posts nothing.
        val request = OneTimeWorkRequestBuilder<ReminderWorker>().build()
        workManager.enqueue(request)

        Host.waitFor("the work") { workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals(0, notifications.size)
    }
}
