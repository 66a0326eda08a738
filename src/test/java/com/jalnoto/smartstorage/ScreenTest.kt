package com.jalnoto.smartstorage

import android.content.Intent
import android.provider.DocumentsContract
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.NetworkType
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import PhoneStorage

/** The jobs that need no PC: the screen, folders, sync conditions and freeing space. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val rw = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    @Before fun storage() { PhoneStorage.root = tmp.root }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun folder(path: String) = PhoneStorage.tree(File(tmp.root, path).apply { mkdirs() })
    private fun initialDoc(picker: Intent) =
        picker.getParcelableExtra<android.net.Uri>(DocumentsContract.EXTRA_INITIAL_URI)?.let { DocumentsContract.getDocumentId(it) }

    @Test fun opensWithSavedSettings() {
        val a = Phone.start()
        assertTrue(a.findViewById<CompoundButton>(R.id.swWifi).isChecked)
        assertFalse(a.findViewById<CompoundButton>(R.id.swCharging).isChecked)
        assertTrue(a.findViewById<CompoundButton>(R.id.d30).isChecked)
        assertEquals(a.getString(R.string.pc_none), a.text(R.id.pcStatus))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.foldersEmpty).visibility)
    }

    @Test fun addWhatsAppFolderTwiceKeepsOne() {
        val a = Phone.start()
        val tree = folder("Android/media/com.whatsapp/WhatsApp/Media")
        repeat(2) {
            a.findViewById<View>(R.id.btnAddWa).performClick()
            val hint = Phone.dialog()
            assertEquals(a.getString(R.string.wa_hint), hint.message())
            hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val picker = Phone.answer(a, Intent().setData(tree))
            assertEquals("primary:Android/media/com.whatsapp/WhatsApp/Media", initialDoc(picker))
        }
        assertEquals(listOf(Folder(tree.toString(), "whatsapp", "Android/media/com.whatsapp/WhatsApp/Media")), Prefs(a).folders)
        assertEquals(listOf(tree), app.contentResolver.persistedUriPermissions.map { it.uri })
        assertEquals(1, a.findViewById<LinearLayout>(R.id.foldersList).childCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.foldersEmpty).visibility)
    }

    @Test fun addTelegramAndInstagramFolders() {
        val a = Phone.start()
        a.findViewById<View>(R.id.btnAddOther).performClick()
        Phone.dialog().listView.performItemClick(null, 1, 1)
        val hint = Phone.dialog()
        assertEquals(a.getString(R.string.tg_hint), hint.message())
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val tg = folder("Android/media/org.telegram.messenger/Telegram")
        assertEquals("primary:Android/media/org.telegram.messenger/Telegram", initialDoc(Phone.answer(a, Intent().setData(tg))))

        a.findViewById<View>(R.id.btnAddOther).performClick()
        Phone.dialog().listView.performItemClick(null, 2, 2)
        assertNull(initialDoc(Phone.answer(a, Intent().setData(folder("Pictures/Instagram")))))
        assertEquals(listOf("telegram" to "Android/media/org.telegram.messenger/Telegram", "instagram" to "Pictures/Instagram"),
            Prefs(a).folders.map { it.app to it.label })
    }

    @Test fun removeFolderReleasesItsGrant() {
        val tree = folder("DCIM")
        app.contentResolver.takePersistableUriPermission(tree, rw)
        Prefs(app).folders = listOf(Folder(tree.toString(), "other", "DCIM"))
        val a = Phone.start()
        val row = a.findViewById<LinearLayout>(R.id.foldersList).getChildAt(0) as LinearLayout
        assertEquals(a.getString(R.string.app_other) + " · DCIM", (row.getChildAt(0) as TextView).text.toString())
        row.getChildAt(1).performClick()
        assertTrue(Prefs(a).folders.isEmpty())
        assertTrue(app.contentResolver.persistedUriPermissions.isEmpty())
        assertEquals(0, a.findViewById<LinearLayout>(R.id.foldersList).childCount)
    }

    @Test fun syncConditionsRescheduleTheHourlySync() {
        val a = Phone.start()
        val periodic = { WorkManager.getInstance(a).getWorkInfosForUniqueWork("periodic-sync").get().single().constraints }
        a.findViewById<View>(R.id.swWifi).performClick()
        a.findViewById<View>(R.id.swCharging).performClick()
        assertFalse(Prefs(a).wifiOnly); assertTrue(Prefs(a).chargingOnly)
        assertEquals(NetworkType.CONNECTED, periodic().requiredNetworkType)
        assertTrue(periodic().requiresCharging())
        a.findViewById<View>(R.id.swWifi).performClick()
        assertEquals(NetworkType.UNMETERED, periodic().requiredNetworkType)
    }

    @Test fun freeUpSpaceDeletesOldBackedUpFiles() {
        val day = DateUtils.DAY_IN_MILLIS; val now = System.currentTimeMillis(); val db = SyncDb(app)
        val tree = folder("DCIM").toString()
        val files = mapOf("old.jpg" to 40, "mid.jpg" to 10, "new.jpg" to 1, "gone.jpg" to 40).map { (name, age) ->
            val f = File(tmp.root, "DCIM/$name").apply { writeBytes(ByteArray(100 * age)); setLastModified(now - age * day) }
            db.mark(tree, "primary:DCIM/$name", f.length(), f.lastModified(), "sha-$name", "new")
            name to f
        }.toMap()
        files.getValue("gone.jpg").delete() // a document that can no longer be deleted
        val a = Phone.start()
        val calc = { n: Int, bytes: Long -> a.getString(R.string.free_calc, n, Formatter.formatShortFileSize(a, bytes)) }
        Phone.await { a.text(R.id.freeCalc) == calc(2, 8000) }
        a.findViewById<View>(R.id.d7).performClick()
        Phone.await { a.text(R.id.freeCalc) == calc(3, 9000) }
        a.findViewById<View>(R.id.d90).performClick()
        Phone.await { a.text(R.id.freeCalc) == calc(0, 0) }
        assertFalse(a.findViewById<View>(R.id.btnFree).isEnabled)
        a.findViewById<View>(R.id.d30).performClick()
        Phone.await { a.text(R.id.freeCalc) == calc(2, 8000) }

        a.findViewById<View>(R.id.btnFree).performClick()
        val confirm = Phone.dialog()
        assertEquals(a.getString(R.string.free_confirm, 2, Formatter.formatShortFileSize(a, 8000)), confirm.message())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.await { ShadowToast.getTextOfLatestToast() == a.getString(R.string.free_done, Formatter.formatShortFileSize(a, 4000)) }
        assertEquals(listOf("mid.jpg", "new.jpg"), File(tmp.root, "DCIM").list()!!.sorted())
        // Freed files are not offered again; the one that could not be deleted still is.
        Phone.await { a.text(R.id.freeCalc) == calc(1, 4000) }
        assertEquals(listOf("gone.jpg", "mid.jpg", "new.jpg"), db.safeOlderThan(now).map { it.doc.substringAfter('/') }.sorted())
    }
}
