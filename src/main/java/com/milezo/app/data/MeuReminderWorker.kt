/*
 * Posts a local reminder notification from a background job that enqueueFallback schedules with
 * WorkManager. enqueueFallback packs a ReminderEntity's title, due label and a notification id
 * into the job's input Data under the KEY_ constants, and doWork reads them back by the same keys
 * once the delay ends. doWork calls ensureReminderChannel first on every run, so CHANNEL_ID is
 * registered before the notification is built on it.
 */
package com.milezo.app.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.milezo.app.MainActivity
import com.milezo.app.R
import java.util.concurrent.TimeUnit

/**
 * Posts a deferred local reminder notification; scheduled through [enqueueFallback].
 */
class MeuReminderWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {

    override fun doWork(): Result {
        val title = inputData.getString(KEY_TITLE).orEmpty().ifBlank { "MEU Reminder" }
        val dueLabel = inputData.getString(KEY_DUE_LABEL).orEmpty()
        // With no stored id, the fallback keeps the low 15 bits of the clock, giving 0 to 32767;
        // for example a time ending in 0x12345 yields 0x2345.
        val notifId = inputData.getInt(KEY_NOTIF_ID, (System.currentTimeMillis() and 0x7FFF).toInt())

        ensureReminderChannel(applicationContext)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Reporting success when notifications are not permitted ends the job without a
                // retry, so this reminder is dropped rather than queued again.
                return Result.success()
            }
        }

        val activityIntent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Using notifId as the request code keeps each reminder's PendingIntent apart, and
        // FLAG_UPDATE_CURRENT updates a matching earlier one instead of adding another.
        val pi = PendingIntent.getActivity(
            applicationContext,
            notifId,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val n = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_meu_seal)
            .setContentTitle(title)
            .setContentText(dueLabel.ifBlank { "Scheduled in your local MEU vault" })
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()

        try {
            NotificationManagerCompat.from(applicationContext).notify(notifId, n)
        } catch (e: Throwable) {
        }

        return Result.success()
    }

    companion object {
        const val CHANNEL_ID = "meu_local_reminders"
        const val KEY_TITLE = "reminder_title"
        const val KEY_DUE_LABEL = "reminder_due"
        const val KEY_NOTIF_ID = "reminder_notif_id"

        fun ensureReminderChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val ch = NotificationChannel(
                CHANNEL_ID,
                "MEU Reminders",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Local reminders scheduled from your MEU Home Node vault."
            }
            // Creating a channel whose id already exists does not reset its importance, so
            // repeated calls on each run keep the user's settings for it.
            nm.createNotificationChannel(ch)
        }

        fun enqueueFallback(context: Context, reminder: ReminderEntity) {
            // The delay is measured from now and floored at 15 seconds, so a reminder due in 5
            // seconds, or already overdue, fires after 15000 ms.
            val delay = (reminder.dueEpochMs - System.currentTimeMillis()).coerceAtLeast(15_000L)
            val input = Data.Builder()
                .putString(KEY_TITLE, reminder.title)
                .putString(KEY_DUE_LABEL, reminder.dueLabel)
                .putInt(KEY_NOTIF_ID, reminder.id.hashCode())
                .build()
            val req = OneTimeWorkRequest.Builder(MeuReminderWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(input)
                .addTag("meu_rem_${reminder.id}")
                .build()
            try {
                WorkManager.getInstance(context.applicationContext).enqueue(req)
            } catch (e: Throwable) {
            }
        }
    }
}
