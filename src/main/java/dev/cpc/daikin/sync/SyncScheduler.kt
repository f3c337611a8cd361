package dev.cpc.daikin.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import dev.cpc.daikin.Prefs
import java.util.concurrent.TimeUnit

/**
 * Schedules the background SyncWorker. Two WorkRequest flavours:
 *
 *  - Periodic: 6h cadence, gated on network availability (and UNMETERED if user picked Wi-Fi-only).
 *  - On-demand: one-shot run with the same network constraint.
 */
object SyncScheduler {

    /**
     * Wi-Fi-only maps to UNMETERED, so any unmetered network qualifies; otherwise any connection
     * does.
     */
    private fun networkType(context: Context): NetworkType =
        if (Prefs.wifiOnly(context)) NetworkType.UNMETERED else NetworkType.CONNECTED

    private fun constraints(context: Context): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(networkType(context))
            .build()

    /** One-shot. KEEP leaves an already enqueued run in place. */
    fun enqueueNow(context: Context) {
        // If the expedited quota is used up, the run goes ahead as ordinary work instead of being
        // rejected.
        val req = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(constraints(context))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()
        // This name is separate from "pdf-sync", so a manual run never replaces the periodic
        // schedule.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "pdf-sync-oneshot", ExistingWorkPolicy.KEEP, req,
        )
    }

    /** Periodic schedule. KEEP if already enqueued; UPDATE forces the new constraints. */
    fun schedulePeriodic(context: Context, replace: Boolean = false) {
        val req = PeriodicWorkRequestBuilder<SyncWorker>(6, TimeUnit.HOURS)
            .setConstraints(constraints(context))
            .setBackoffCriteria(BackoffPolicy.LINEAR, 60, TimeUnit.SECONDS)
            .build()
        // UPDATE applies the new constraints to the existing periodic job in place.
        val policy = if (replace) ExistingPeriodicWorkPolicy.UPDATE
                     else ExistingPeriodicWorkPolicy.KEEP
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "pdf-sync", policy, req,
        )
    }

    /**
     * Force the periodic job to re-evaluate constraints
     * and kick a one-shot run so the change is observable right away.
     */
    fun reschedule(context: Context) {
        // The periodic job is updated first, so a changed Wi-Fi-only setting also reaches the
        // recurring runs.
        schedulePeriodic(context, replace = true)
        enqueueNow(context)
    }
}
