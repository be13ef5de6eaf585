/*
 * Runs as a WorkManager job that posts a single notification, taking its title and body as string
 * resource IDs from the input data. On Android O and later, it first creates the notification
 * channel that the builder then targets by the same ID. Tapping the notification opens
 * MainActivity. Every run reports success once notify has been called.
 */
package me.pellania.latexcards.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import kotlin.random.Random

import me.pellania.latexcards.R
import me.pellania.latexcards.activities.MainActivity

class NotificationsWorker(
    val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "latexcards_notification",
                "LaTeX Cards",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists does not duplicate it, so this can run on
            // each job.
            notificationManager.createNotificationChannel(channel)
        }

        // Both "title" and "body" must hold valid string resource IDs; a missing key yields 0,
        // which getString cannot resolve.
        val builder = NotificationCompat.Builder(context, "latexcards_notification")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(inputData.getInt("title", 0)))
            .setContentText(context.getString(inputData.getInt("body", 0)))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            // Set the intent that will fire when the user taps the notification
            .setContentIntent(
                PendingIntent.getActivity(
                    context, 0,
                    Intent(context, MainActivity::class.java), flags
                )
            )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Context.getColor(int) exists only from API 23, hence the version check.
            builder.setColor(context.getColor(R.color.accent))
        }

        // A random ID keeps each notification separate; only a rare ID collision replaces an
        // earlier one.
        NotificationManagerCompat.from(context)
            .notify(Random.nextInt(), builder.build())

        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }

    /**
     * Initialized at construction, before doWork runs. FLAG_IMMUTABLE is added only from API 23,
     * where it exists.
     */
    private val flags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT

}
