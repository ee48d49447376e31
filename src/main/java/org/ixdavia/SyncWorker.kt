/*
 * Uploads unsynced scans through Net.sync one at a time and marks each accepted scan synced in
 * Store. When the user is signed out or nothing is pending, the run ends with success and makes no
 * network call. schedule queues one run under a unique name that needs a connection, and REPLACE
 * swaps out any run already queued.
 */
package org.ixdavia

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

/**
 * Background uploader: sends pending local scans when connected, draining the
 * [Store] queue. 401/403 stops the run and keeps the data locally.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val prefs = Prefs(applicationContext)
        if (!prefs.signedIn) return Result.success()
        val store = Store(applicationContext)
        // Closed on every way out, so repeated runs leave no open connections behind.
        try {
            val pending = store.pending()
            if (pending.isEmpty()) return Result.success()
            var failed = 0
            for (s in pending) {
                try {
                    // A false return leaves the row pending but does not count as a failure, so it
                    // alone never triggers a retry.
                    if (Net.sync(applicationContext, prefs, s)) store.markSynced(s.id)
                } catch (e: ApiError) {
                    // Success here means WorkManager will not retry on its own. Rows not yet sent stay
                    // pending until schedule is called again.
                    if (e.code == 401 || e.code == 403) return Result.success() // token gone; keep data
                    failed++
                } catch (e: Exception) {
                    failed++
                }
            }
            // For example, 3 scans sent and 1 network error give retry. The 3 sent rows are already
            // marked synced, so the next run resends only the fourth.
            return if (failed > 0) Result.retry() else Result.success()
        } finally { store.close() }
    }

    companion object {
        fun schedule(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork("scan-sync", ExistingWorkPolicy.REPLACE, req)
        }
    }
}
