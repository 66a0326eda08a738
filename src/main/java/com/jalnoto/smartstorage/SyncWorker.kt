/*
 * Copies files from user-chosen phone folders to a computer through Api, running as a WorkManager
 * job. The companion enqueues either an hourly periodic job, whose network and charging
 * constraints come from Prefs, or a one-off job under a unique name. doWork reads the connection
 * settings, checks the server and promotes itself to foreground. It then scans each folder with
 * Scanner and hashes every file that SyncDb does not already hold with the same size and mtime.
 * Each hash is checked with the server before the file is uploaded, and every result is recorded
 * in SyncDb. The outcome is written to Prefs.lastResult, and a notification is posted when
 * anything was uploaded.
 */
package com.jalnoto.smartstorage

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object {
        private const val PERIODIC = "periodic-sync"
        const val NOW = "sync-now"

        /**
         * wifiOnly asks for an unmetered network rather than strictly Wi-Fi, and chargingOnly adds
         * a charging requirement on top.
         */
        private fun constraints(p: Prefs) = Constraints.Builder()
            .setRequiredNetworkType(
                if (p.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
            )
            .setRequiresCharging(p.chargingOnly)
            .build()

        /** جدولة مزامنة دورية كل ساعة */
        fun schedule(ctx: Context) {
            val p = Prefs(ctx)
            val req = PeriodicWorkRequestBuilder<SyncWorker>(1L, TimeUnit.HOURS)
                .setConstraints(constraints(p))
                .build()
            // UPDATE keeps the existing periodic job but applies the new constraints, so calling
            // schedule again after a settings change does not start a second job.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, req
            )
        }

        /** مزامنة فورية لمرة واحدة */
        fun runNow(ctx: Context) {
            val req = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // KEEP ignores a new request while a sync-now job is still queued or running; this
            // path uses any connection and ignores the wifiOnly and chargingOnly settings.
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(NOW, ExistingWorkPolicy.KEEP, req)
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = Prefs(applicationContext)
        val base = prefs.base
        val pin = prefs.pin
        // Missing settings end in success rather than retry, so WorkManager does not keep
        // re-running the job until the user fills them in.
        if (base.isNullOrBlank() || pin.isNullOrBlank() || prefs.folders.isEmpty())
            return@withContext Result.success()

        val api = Api(base, pin, prefs.owner)
        try {
            // A failed check stores "offline" and returns retry, letting WorkManager back off
            // before the next attempt.
            prefs.pcName = api.check()
        } catch (e: Exception) {
            prefs.lastResult = "offline"
            return@withContext Result.retry()
        }

        // If promotion to foreground fails, the sync still goes on as ordinary background work.
        runCatching { setForeground(foreground()) }

        val db = SyncDb(applicationContext)
        val resolver = applicationContext.contentResolver
        try {
            var uploaded = 0
            var skipped = 0
            var done = 0

            for (folder in prefs.folders) {
                val root = Uri.parse(folder.uri)
                val pending = mutableListOf<PhoneFile>()
                // Pending files are collected first so the progress total is known; empty files
                // and files whose docId, size and mtime already match in db are left out.
                Scanner.walk(resolver, root) { f ->
                    if (f.size > 0 && !db.isSynced(f.docId, f.size, f.mtime)) pending.add(f)
                }

                for (file in pending) {
                    // Stopping returns without updating lastSync or lastResult; files marked so
                    // far stay marked, so the next run picks up where this one stopped.
                    if (isStopped) return@withContext Result.success()
                    done++
                    setProgress(workDataOf("progress" to "$done/${pending.size}"))

                    // A file whose stream cannot be opened is skipped without a db mark, so the
                    // next scan tries it again.
                    val sha = resolver.openInputStream(file.uri())?.use { sha256(it) } ?: continue

                    // تخطّي النسخ المكرّرة الموجودة بالفعل في الكمبيوتر
                    if (api.have(listOf(sha)).contains(sha)) {
                        db.mark(root = folder.uri, docId = file.docId, size = file.size,
                            mtime = file.mtime, sha = sha, serverStatus = "duplicate")
                        skipped++
                        continue
                    }

                    // The lambda opens a fresh stream because hashing consumed the first one; a
                    // null stream throws here and lands in the outer catch.
                    val status = api.upload(file.name, file.mime, file.size, folder.app) {
                        resolver.openInputStream(file.uri())!!
                    }
                    db.mark(root = folder.uri, docId = file.docId, size = file.size,
                        mtime = file.mtime, sha = sha, serverStatus = status)
                    // The server can still answer "duplicate", for example when another upload
                    // brought the same content in the meantime, so that status counts as skipped.
                    if (status != "duplicate") uploaded++ else skipped++
                }
            }
            prefs.lastSync = System.currentTimeMillis()
            prefs.lastResult = "ok:$uploaded:$skipped"
            if (uploaded > 0) notifyDone(uploaded, db.stats().first)
            Result.success()
        } catch (e: Exception) {
            // Any exception stops the remaining folders and files; marks already written stay in
            // place.
            prefs.lastResult = "error:${e.message ?: e.javaClass.simpleName}"
            Result.retry()
        }
    }

    private fun sha256(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            // read returns -1 at end of stream, and a 0 also ends the loop.
            if (n <= 0) break
            md.update(buf, 0, n)
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun notifyDone(uploaded: Int, total: Int) {
        val ctx = applicationContext
        // On Android 13 and later without the notification permission, the summary is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("done", ctx.getString(R.string.notif_done_channel), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val pi = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(ctx, "done")
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle(ctx.getString(R.string.notif_done_title, uploaded))
            .setContentText(ctx.getString(R.string.notif_done_text, total))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // The fixed id 8 replaces the previous completion notice and stays apart from the
        // foreground id 7.
        nm.notify(8, notif)
    }

    private fun foreground(): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("sync", applicationContext.getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_LOW)
        )
        val notif = NotificationCompat.Builder(applicationContext, "sync")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("AI Smart Storage")
            .setContentText(applicationContext.getString(R.string.notif_sync))
            .setOngoing(true)
            .build()
        // From Android Q the data-sync service type is passed along with the notification.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(7, notif, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(7, notif)
    }
}
