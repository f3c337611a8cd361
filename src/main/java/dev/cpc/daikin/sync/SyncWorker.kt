/*
 * Promotes itself to the foreground before syncing, then hands SyncEngine.runSync a progress
 * callback that rebuilds the notification under the same NOTIF_ID, so each update replaces the one
 * shown. The sync outcome decides the WorkManager result: OK and NOT_SIGNED_IN succeed, while
 * ERROR or any thrown exception asks for a retry. The notification channel is checked and created,
 * if missing, every time a notification is built.
 */
package dev.cpc.daikin.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Runs SyncEngine.runSync in the background as a foreground worker,
 * showing a progress notification while the sync is running.
 */
class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        // Promote to a foreground service so the OS will show the notification.
        runCatching { setForeground(getForegroundInfo()) }

        return try {
            // Each progress update is wrapped in runCatching, so a failed notification update
            // never aborts the sync itself.
            val outcome = SyncEngine.runSync(applicationContext) { current, total, label ->
                runCatching { setForegroundAsync(buildForegroundInfo(current, total, label)) }
            }
            when (outcome.status) {
                SyncEngine.Status.OK -> ListenableWorker.Result.success()
                // Not signed in is not treated as a failure, so no retry is scheduled.
                SyncEngine.Status.NOT_SIGNED_IN -> ListenableWorker.Result.success()
                // A retry makes WorkManager rerun the job after the linear backoff set on the
                // request.
                SyncEngine.Status.ERROR -> ListenableWorker.Result.retry()
            }
        } catch (e: Exception) {
            // An exception from runSync is handled the same way as an ERROR status.
            ListenableWorker.Result.retry()
        }
    }

    /**
     * Before Android 12, WorkManager runs expedited work as a foreground service and asks for
     * this first.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = buildForegroundInfo(0, 0, "Starting sync…")

    private fun ensureChannel() {
        // Notification channels exist only from Android 8.0 (API 26); older versions ignore the
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        // The channel is created only once, so later calls leave the existing channel as it is.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "PDF sync",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Background download of production PDFs"
            }
            nm.createNotificationChannel(ch)
        }
    }

    private fun buildForegroundInfo(current: Int, total: Int, label: String): ForegroundInfo {
        ensureChannel()
        // For example, current 3, total 10 and label "a.pdf" give "3 / 10  a.pdf"; a total of 0,
        // as in the starting notification, shows just the label.
        val pct = if (total > 0) "$current / $total  $label" else label
        val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle("Syncing production PDFs")
            .setContentText(pct)
            .setSmallIcon(dev.cpc.daikin.R.drawable.ic_stat_sync)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .apply {
                // A determinate progress bar is shown only when the total is known.
                if (total > 0) setProgress(total, current, false)
            }
            .build()
        // From Android 10, the foreground info also carries the data-sync foreground service type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIF_ID,
                notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(NOTIF_ID, notif)
        }
    }

    companion object {
        const val CHANNEL_ID = "sync"
        const val NOTIF_ID = 4201
    }
}
