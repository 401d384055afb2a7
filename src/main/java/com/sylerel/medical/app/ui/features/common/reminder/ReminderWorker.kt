package com.sylerel.medical.app.ui.features.common.reminder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log as AndroidLog

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.sylerel.medical.app.R
import com.sylerel.medical.app.ui.mainscreen.ItemsListActivity
import com.sylerel.medical.app.utils.Log

import java.util.concurrent.TimeUnit

class ReminderWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    private val notificationManager = NotificationManagerCompat.from(context)
    /**
     * Changing this id creates a new channel, and settings the user made on the old one no longer
     * apply.
     */
    private val channelId = "reminder_channel_com.soft24hours.dictionaries.dictionary25"

    companion object {
        private const val TAG = "ReminderWorker"
        
        const val KEY_TITLE = "title"
        const val KEY_CONTENT_TEXT = "content_text"
        
        /**
         * All reminders share one id, so a later notification replaces an earlier one that is
         * still shown.
         */
        private const val NOTIFICATION_ID = 1
        
        // Константы для интервалов (в часах)
        private const val REMINDER_1 = 24  // 24 часа или 1 день
        private const val REMINDER_2 = 48  // 48 часов или 2 дня
        private const val REMINDER_3 = 96  // 96 часов или 4 дня
        
        // Константы для имен задач
        private const val REMINDER_NAME_1 = "reminder_1_com.soft24hours.dictionaries.dictionary25"
        private const val REMINDER_NAME_2 = "reminder_2_com.soft24hours.dictionaries.dictionary25"
        private const val REMINDER_NAME_3 = "reminder_3_com.soft24hours.dictionaries.dictionary25"
        
        /**
         * FLAG_IMMUTABLE exists only from API 23. With the fixed request code 0, UPDATE_CURRENT
         * reuses one PendingIntent for every reminder.
         */
        private val PENDING_INTENT_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
    }

    /**
     * Класс для настройки и управления системой напоминаний
     */
    class ReminderScheduler(context: Context) {
        private val workManager = WorkManager.getInstance(context)
        
        /**
         * Удаляет все существующие задачи напоминаний
         */
        private fun cancelExistingReminders() {
            workManager.cancelAllWorkByTag(REMINDER_NAME_1)
            workManager.cancelAllWorkByTag(REMINDER_NAME_2)
            workManager.cancelAllWorkByTag(REMINDER_NAME_3)
        }

        /**
         * Проверяет наличие активной задачи с указанным тегом
         * @param workName Имя задачи для проверки
         * @return true если незавершённая задача существует, false если нет
         */
        private fun isScheduleExists(workName: String): Boolean {
            val workQuery = workManager.getWorkInfosByTag(workName)
            return try {
                // get() blocks the calling thread until WorkManager answers.
                val workInfos = workQuery.get() // Получаем результат синхронно
                
                // Проверяем, есть ли активные (неконечные) работы
                workInfos.any { !it.state.isFinished }
            } catch (e: Exception) {
                if (Log.isLevelEnabled(AndroidLog.ERROR)) {
                    AndroidLog.e(TAG, "Error checking schedule existence: ${e.message}")
                }
                // If the check fails, the reminder counts as absent and is enqueued again,
                // replacing any pending run under that name.
                false // Если не удалось проверить, считаем что задачи не существует
            }
        }

        /**
         * Настраивает три напоминания с указанными параметрами
         * @param title1 Заголовок первого напоминания
         * @param contentText1 Текст первого напоминания
         * @param intervalHours1 Интервал до первого напоминания в часах (по умолчанию 24)
         * @param title2 Заголовок второго напоминания
         * @param contentText2 Текст второго напоминания
         * @param intervalHours2 Интервал до второго напоминания в часах (по умолчанию 48)
         * @param title3 Заголовок третьего напоминания
         * @param contentText3 Текст третьего напоминания
         * @param intervalHours3 Интервал до третьего напоминания в часах (по умолчанию 96)
         */
        fun scheduleReminders(
            // Первое напоминание
            title1: String,
            contentText1: String,
            intervalHours1: Int = REMINDER_1,
            // Второе напоминание
            title2: String,
            contentText2: String,
            intervalHours2: Int = REMINDER_2,
            // Третье напоминание
            title3: String,
            contentText3: String,
            intervalHours3: Int = REMINDER_3,
            //флаг переустановки если уже установлены начало таймера
            rewrite: Boolean
        ) {
            // Очищаем старые задачи при необходимости
            if(rewrite) {
                // Cancels by tag before the new requests are built, so no old reminder can fire
                // alongside the new ones.
                cancelExistingReminders()
            }

            // 1. Данные для первого напоминания
            val data1 = workDataOf(
                KEY_TITLE to title1,
                KEY_CONTENT_TEXT to contentText1
            )

            // 2. Данные для второго напоминания
            val data2 = workDataOf(
                KEY_TITLE to title2,
                KEY_CONTENT_TEXT to contentText2
            )

            // 3. Данные для третьего напоминания
            val data3 = workDataOf(
                KEY_TITLE to title3,
                KEY_CONTENT_TEXT to contentText3
            )

            // 4. Создаем общие ограничения для всех задач
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()

            // 5. Создаем задачи для каждого напоминания
            val workRequest1 = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(intervalHours1.toLong(), TimeUnit.HOURS)  // Напоминание 1: через intervalHours1 часов
                .setConstraints(constraints)
                .setInputData(data1)
                .addTag(REMINDER_NAME_1)
                .build()

            // Each delay is counted from this call, not from the previous reminder. With the
            // defaults, notifications come 24, 48 and 96 hours after scheduling.
            val workRequest2 = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(intervalHours2.toLong(), TimeUnit.HOURS)  // Напоминание 2: через intervalHours2 часов
                .setConstraints(constraints)
                .setInputData(data2)
                .addTag(REMINDER_NAME_2)
                .build()

            val workRequest3 = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(intervalHours3.toLong(), TimeUnit.HOURS)  // Напоминание 3: через intervalHours3 часов
                .setConstraints(constraints)
                .setInputData(data3)
                .addTag(REMINDER_NAME_3)
                .build()

            // 6. Сохраняем запросы в списке для удобства
            val workRequests = listOf(
                REMINDER_NAME_1 to workRequest1,
                REMINDER_NAME_2 to workRequest2,
                REMINDER_NAME_3 to workRequest3
            )
            // 7. Ставим задачи в очередь, пропуская уже запланированные, если не требуется переустановка
            for ((workName, workRequest) in workRequests) {
                // Without rewrite, a reminder whose name still has unfinished work is left alone,
                // so its original start time is kept. REPLACE only takes effect on rewrite or when
                // nothing unfinished exists under that name.
                if(!rewrite && isScheduleExists(workName)) {
                    continue
                }
                // The same string serves as both the unique work name and the tag added above.
                // isScheduleExists and cancelExistingReminders look work up by tag, so the two
                // must stay equal.
                workManager.enqueueUniqueWork(
                    workName,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )
            }
        }
    }

    override fun doWork(): ListenableWorker.Result {
        try {
            val title = inputData.getString(KEY_TITLE)
            val contentText = inputData.getString(KEY_CONTENT_TEXT)

            // Missing input data ends the work as success, so nothing is shown and the request is
            // not retried.
            if (title == null || contentText == null) {
                return ListenableWorker.Result.success()
            }

            createNotificationChannel()
            showNotification(title, contentText)
            return ListenableWorker.Result.success()
        } catch (e: Exception) {
            Log.e(TAG, e) { "Failed to execute worker" }
            // failure() is final, so a crashed reminder is not run again.
            return ListenableWorker.Result.failure()
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O. Creating one that already exists leaves the user's
        // settings for it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = applicationContext.getString(R.string.reminder_channel_name)
            val description = applicationContext.getString(R.string.reminder_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, name, importance).apply {
                this.description = description
                enableLights(true)
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotification(title: String, contentText: String) {
        try {
            val intent = Intent(applicationContext, ItemsListActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
                // reuses an existing ItemsListActivity instead of stacking another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PENDING_INTENT_FLAGS
            )

            val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(applicationContext, channelId)
            } else {
                // Before O there is no channel, so priority and defaults decide sound, lights and
                // vibration.
                NotificationCompat.Builder(applicationContext)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
            }

            val notification = notificationBuilder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(contentText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()

            // Without the permission, the built notification is dropped silently, and doWork still
            // reports success.
            if (ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (e: Throwable) {
            Log.e(TAG, e) { "Failed to show notification" }
        }
    }
}
