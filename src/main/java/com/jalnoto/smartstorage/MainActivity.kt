/*
 * Runs the app's single screen: it pairs with a PC from a scanned QR code, picks shared-storage
 * folders to sync, shows sync status and deletes already-synced files older than a chosen age.
 * Pairing data, the folder list, switch states and the last sync result live in Prefs, which the
 * render methods read and the callbacks write. Background syncing is handed to SyncWorker through
 * schedule and runNow, and progress comes back through WorkManager live data. Network checks,
 * database queries and deletions run on Dispatchers.IO inside lifecycleScope, and their results
 * are applied to views back on the main thread.
 */
package com.jalnoto.smartstorage

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.format.DateUtils
import android.text.format.Formatter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.jalnoto.smartstorage.databinding.ActivityMainBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is attached, so every handler and render method can
     * use it.
     */
    private lateinit var b: ActivityMainBinding
    private lateinit var prefs: Prefs
    /**
     * Set by the add buttons just before the folder picker opens and read back in pickFolder's
     * callback to tag the chosen folder, because the picker result carries only a URI.
     */
    private var pendingApp: String = "whatsapp"

    /**
     * Launchers are created as fields so they are registered before the activity starts, as the
     * Activity Result API requires; click handlers can then launch them at any time.
     */
    private val scan = registerForActivityResult(ScanContract()) { r ->
        val raw = r.contents ?: return@registerForActivityResult
        val parsed = Api.parseQr(raw)
        if (parsed == null) { toast(getString(R.string.bad_qr)); return@registerForActivityResult }
        // The parsed pair is stored as base then pin, and checkPc reads both back right away to
        // show the PC's status.
        prefs.base = parsed.first; prefs.pin = parsed.second
        checkPc(); SyncWorker.schedule(this)
    }

    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri ?: return@registerForActivityResult
        // A persistable grant keeps the tree URI usable after a restart, which the later deletions
        // in doFree depend on.
        contentResolver.takePersistableUriPermission(uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // For example, a tree id of "primary:DCIM/Camera" gives "DCIM/Camera", while a volume root
        // like "primary:" leaves a blank string that is shown as "/".
        val label = DocumentsContract.getTreeDocumentId(uri).substringAfter(':').ifBlank { "/" }
        // Dropping any entry with the same URI before appending means picking a folder twice
        // replaces it, with the new app tag, instead of adding a duplicate.
        prefs.folders = prefs.folders.filterNot { it.uri == uri.toString() } +
            Folder(uri.toString(), pendingApp, label)
        renderFolders(); SyncWorker.schedule(this); SyncWorker.runNow(this)
    }

    /**
     * The result is ignored; the request is made on each onCreate, only on Android 13 and later,
     * where posting notifications needs a runtime permission.
     */
    private val notifPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater); setContentView(b.root)
        prefs = Prefs(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)

        b.btnScan.setOnClickListener {
            scan.launch(ScanOptions().setPrompt(getString(R.string.scan_prompt))
                .setBeepEnabled(false).setOrientationLocked(false).setDesiredBarcodeFormats(ScanOptions.QR_CODE))
        }
        b.btnAddWa.setOnClickListener {
            pendingApp = "whatsapp"
            MaterialAlertDialogBuilder(this).setMessage(R.string.wa_hint)
                .setPositiveButton(android.R.string.ok) { _, _ -> pickFolder.launch(waInitialUri()) }.show()
        }
        b.btnAddOther.setOnClickListener {
            // Parallel arrays: the index i from setItems selects both the label shown and the key
            // stored in pendingApp.
            val apps = arrayOf("whatsapp", "telegram", "instagram", "other")
            val labels = arrayOf(getString(R.string.app_whatsapp), getString(R.string.app_telegram), getString(R.string.app_instagram), getString(R.string.app_other))
            MaterialAlertDialogBuilder(this).setTitle(R.string.pick_app)
                .setItems(labels) { _, i ->
                    pendingApp = apps[i]
                    // Only this choice gets a hint and a starting location; every other choice
                    // opens the picker at its default by passing null.
                    if (pendingApp == "telegram")
                        MaterialAlertDialogBuilder(this).setMessage(R.string.tg_hint)
                            .setPositiveButton(android.R.string.ok) { _, _ -> pickFolder.launch(tgInitialUri()) }.show()
                    else pickFolder.launch(null)
                }.show()
        }
        b.btnSyncNow.setOnClickListener { SyncWorker.runNow(this) }
        // Switches are restored before their listeners are attached, so restoring them does not
        // write prefs or reschedule the worker.
        b.swWifi.isChecked = prefs.wifiOnly
        b.swCharging.isChecked = prefs.chargingOnly
        b.swWifi.setOnCheckedChangeListener { _, c -> prefs.wifiOnly = c; SyncWorker.schedule(this) }
        b.swCharging.setOnCheckedChangeListener { _, c -> prefs.chargingOnly = c; SyncWorker.schedule(this) }
        (when (prefs.freeDays) { 7 -> b.d7; 90 -> b.d90; else -> b.d30 }).isChecked = true
        // A selection with no chip, or any id other than d7 or d90, maps to 30 days; likewise a
        // stored value such as 14 shows the 30-day chip above.
        b.freeDays.setOnCheckedStateChangeListener { _, ids ->
            prefs.freeDays = when (ids.firstOrNull()) { R.id.d7 -> 7; R.id.d90 -> 90; else -> 30 }
            calcFree()
        }
        b.btnFree.setOnClickListener { confirmFree() }

        // Only work enqueued under the unique name SyncWorker.NOW is observed. Its running progress
        // is read from the "progress" key.
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData(SyncWorker.NOW).observe(this) {
            val running = it.any { w -> w.state == WorkInfo.State.RUNNING }
            b.syncProgress.visibility = if (running) android.view.View.VISIBLE else android.view.View.GONE
            // Progress may not be set yet when the run starts, so a null value is shown as an
            // empty string.
            val p = it.firstOrNull { w -> w.state == WorkInfo.State.RUNNING }?.progress?.getString("progress")
            if (running) b.syncLast.text = getString(R.string.sync_running, p ?: "")
            // Once nothing runs, a finished run or one waiting to be retried (offline, error) has
            // stored its result. Both calls only re-read state, so repeating them is harmless.
            if (!running) { renderSync(); calcFree() }
        }
    }

    override fun onResume() {
        super.onResume(); renderFolders(); renderSync(); calcFree()
        if (prefs.paired) checkPc() else b.pcStatus.text = getString(R.string.pc_none)
        checkUpdate()
    }

    /**
     * Starting locations for the folder picker, built as document URIs on the external storage
     * provider's primary volume.
     */
    private fun waInitialUri(): Uri =
        DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
            "primary:Android/media/com.whatsapp/WhatsApp/Media")
    private fun tgInitialUri(): Uri =
        DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
            "primary:Android/media/org.telegram.messenger/Telegram")

    private fun checkUpdate() {
        // The last-check time is kept in its own "upd" preferences file, apart from Prefs.
        val sp = getSharedPreferences("upd", MODE_PRIVATE)
        // at most one update check per day
        if (System.currentTimeMillis() - sp.getLong("checked", 0) < DateUtils.DAY_IN_MILLIS) return
        lifecycleScope.launch {
            // Any failure yields null and ends the coroutine before the timestamp is saved, so a
            // failed check is retried on the next resume.
            val rel = withContext(Dispatchers.IO) { runCatching { Api.latest() }.getOrNull() } ?: return@launch
            sp.edit().putLong("checked", System.currentTimeMillis()).apply()
            // The pair holds the release's version name and a URL, which is opened with
            // ACTION_VIEW if the user accepts.
            if (Api.newer(rel.first, BuildConfig.VERSION_NAME)) {
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle(getString(R.string.upd_title, rel.first))
                    .setMessage(R.string.upd_msg)
                    .setNegativeButton(R.string.upd_later, null)
                    .setPositiveButton(R.string.upd_get) { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(rel.second)))
                    }.show()
            }
        }
    }

    private fun checkPc() {
        // Unpaired: nothing is shown or checked.
        val base = prefs.base ?: return; val pin = prefs.pin ?: return
        // The cached name, or else the base address, is shown at once while the network check
        // runs.
        b.pcStatus.text = prefs.pcName?.let { getString(R.string.pc_ok, it) } ?: base
        lifecycleScope.launch {
            val name = withContext(Dispatchers.IO) { runCatching { Api(base, pin).check() }.getOrNull() }
            // On failure the last known name stays on screen, marked offline.
            if (name != null) { prefs.pcName = name; b.pcStatus.text = getString(R.string.pc_ok, name) }
            else b.pcStatus.text = getString(R.string.pc_offline, prefs.pcName ?: base)
        }
    }

    private fun renderFolders() {
        val list = prefs.folders
        b.foldersEmpty.visibility = if (list.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        // The list is rebuilt from prefs on every call, from onResume, from the picker result and
        // after a removal, so old rows must be cleared first.
        b.foldersList.removeAllViews()
        list.forEach { f ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Padding values here are raw pixels, not dp.
                setPadding(0, 16, 0, 16)
            }
            row.addView(TextView(this).apply {
                text = getString(when (f.app) { "whatsapp" -> R.string.app_whatsapp; "telegram" -> R.string.app_telegram; "instagram" -> R.string.app_instagram; else -> R.string.app_other }) + " · " + f.label
                textSize = 14f; setTextColor(getColor(R.color.ink))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(MaterialButton(this, null, androidx.appcompat.R.attr.borderlessButtonStyle).apply {
                text = getString(R.string.remove)
                setOnClickListener {
                    // A failed release, for example when the grant is already gone, is ignored so
                    // the folder is still removed from the list.
                    runCatching { contentResolver.releasePersistableUriPermission(Uri.parse(f.uri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
                    prefs.folders = prefs.folders.filterNot { it.uri == f.uri }; renderFolders()
                }
            })
            b.foldersList.addView(row)
        }
    }

    private fun renderSync() {
        val (n, bytes) = SyncDb(this).stats()
        b.syncStats.text = getString(R.string.sync_stats, n, Formatter.formatShortFileSize(this, bytes))
        b.syncLast.text = when {
            // lastResult is read in order: "error:<message>" first, so a message that itself holds
            // colons never reaches the split below, then "offline", then a time-based line.
            prefs.lastResult?.startsWith("error:") == true ->
                getString(R.string.sync_failed, prefs.lastResult!!.removePrefix("error:"))
            prefs.lastResult == "offline" ->
                getString(R.string.pc_offline, prefs.pcName ?: prefs.base ?: "")
            prefs.lastSync > 0 -> getString(R.string.sync_last,
                DateUtils.getRelativeTimeSpanString(prefs.lastSync)) + run {
                    // A three-part value like "x:12:3" adds a sync_done summary with 12 and 3; any
                    // other shape adds nothing.
                    val r = prefs.lastResult?.split(":")
                    if (r?.size == 3) " · " + getString(R.string.sync_done, r[1].toInt(), r[2].toInt()) else ""
                }
            else -> getString(R.string.sync_never)
        }
    }

    fun candidates(): List<Synced> {
        // DAY_IN_MILLIS is a Long, which keeps the product in Long. For example, 30 days is
        // 2,592,000,000 ms, which is more than Int can hold.
        val cutoff = System.currentTimeMillis() - prefs.freeDays * DateUtils.DAY_IN_MILLIS
        return SyncDb(this).safeOlderThan(cutoff)
    }

    /**
     * Recomputed whenever the age chip changes, on resume and after each sync or deletion, so the
     * button is enabled only while something can be freed.
     */
    private fun calcFree() {
        lifecycleScope.launch {
            val c = withContext(Dispatchers.IO) { candidates() }
            val bytes = c.sumOf { it.size }
            b.freeCalc.text = getString(R.string.free_calc, c.size, Formatter.formatShortFileSize(this@MainActivity, bytes))
            b.btnFree.isEnabled = c.isNotEmpty()
        }
    }

    private fun confirmFree() {
        lifecycleScope.launch {
            // Candidates are queried again rather than reused from calcFree, so the dialog
            // reflects the database at the moment of the tap; an empty list shows no dialog.
            val c = withContext(Dispatchers.IO) { candidates() }
            if (c.isEmpty()) return@launch
            val size = Formatter.formatShortFileSize(this@MainActivity, c.sumOf { it.size })
            MaterialAlertDialogBuilder(this@MainActivity).setTitle(R.string.free_title)
                .setMessage(getString(R.string.free_confirm, c.size, size))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete) { _, _ -> doFree(c) }.show()
        }
    }

    private fun doFree(c: List<Synced>) {
        lifecycleScope.launch {
            val freed = withContext(Dispatchers.IO) {
                val db = SyncDb(this@MainActivity); var bytes = 0L
                c.forEach { s ->
                    val uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(s.tree), s.doc)
                    // A deletion that returns false or throws is neither counted nor marked freed,
                    // so that file remains a candidate next time.
                    if (runCatching { DocumentsContract.deleteDocument(contentResolver, uri) }.getOrDefault(false)) {
                        bytes += s.size; db.markFreed(s.doc)
                    }
                }
                bytes
            }
            toast(getString(R.string.free_done, Formatter.formatShortFileSize(this@MainActivity, freed)))
            // Both re-read the database, so freed files drop out of the stats and the candidate
            // count.
            renderSync(); calcFree()
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
