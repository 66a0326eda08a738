package com.jalnoto.smartstorage

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.text.format.Formatter
import android.view.View
import com.google.zxing.client.android.Intents
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import PcServer
import PhoneStorage

/** The jobs that talk to the PC, against its stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var pc: HttpServer
    private lateinit var base: String
    private lateinit var wa: File

    @Before fun setUp() {
        pc = PcServer.start(0, "4321", tmp.newFolder("pc").toPath(), "Desk")
        base = "http://127.0.0.1:${pc.address.port}"
        PhoneStorage.root = tmp.newFolder("phone")
        wa = File(PhoneStorage.root, "WhatsApp").apply { mkdirs() }
    }

    @After fun stop() = pc.stop(0)

    private fun pair(pin: String = "4321") {
        Prefs(app).apply { base = this@SyncTest.base; this.pin = pin; folders = listOf(Folder(PhoneStorage.tree(wa).toString(), "whatsapp", "WhatsApp")) }
    }

    private fun syncNow(): MainActivity {
        val a = Phone.start()
        a.findViewById<View>(R.id.btnSyncNow).performClick()
        Phone.awaitWork(SyncWorker.NOW)
        return a
    }

    @Test fun pairingTakesOnlyAGoodQr() {
        val a = Phone.start()
        val scan = { qr: String ->
            a.findViewById<View>(R.id.btnScan).performClick()
            Phone.answer(a, Intent().putExtra(Intents.Scan.RESULT, qr))
        }
        for (bad in listOf("hello", "ftp://127.0.0.1/?pin=4321", "$base/")) {
            scan(bad)
            assertEquals(a.getString(R.string.bad_qr), ShadowToast.getTextOfLatestToast())
            assertFalse(Prefs(a).paired)
        }
        scan("$base/?pin=4321")
        assertEquals(base to "4321", Prefs(a).base to Prefs(a).pin)
        Phone.await { a.text(R.id.pcStatus) == a.getString(R.string.pc_ok, "Desk") }
        assertEquals(1, androidx.work.WorkManager.getInstance(a).getWorkInfosForUniqueWork("periodic-sync").get().size)
    }

    @Test fun pcDownShowsOffline() {
        pair(); pc.stop(0)
        val a = Phone.start()
        Phone.await { a.text(R.id.pcStatus) == a.getString(R.string.pc_offline, base) }
    }

    @Test fun syncUploadsOnlyWhatThePcLacks() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pair()
        File(wa, "new.jpg").writeText("new photo")
        File(wa, "Images").mkdir(); File(wa, "Images/have.jpg").writeText("the PC has this")
        File(wa, "empty.txt").createNewFile()
        val done = File(wa, "done.jpg").apply { writeText("sent before") }
        SyncDb(app).mark(PhoneStorage.tree(wa).toString(), "primary:WhatsApp/done.jpg", done.length(), done.lastModified(), "x", "new")
        // The PC already holds have.jpg's content, under another name.
        pc.stop(0)
        File(tmp.root, "pc/old.jpg").writeText("the PC has this")
        pc = PcServer.start(pc.address.port, "4321", File(tmp.root, "pc").toPath(), "Desk")

        val a = syncNow()
        assertEquals("ok:1:1", Prefs(a).lastResult)
        assertEquals(listOf("old.jpg", "whatsapp/new.jpg"), File(tmp.root, "pc").walk().filter { it.isFile }
            .map { it.relativeTo(File(tmp.root, "pc")).path }.sorted().toList())
        assertTrue(SyncDb(a).isSynced("primary:WhatsApp/Images/have.jpg", 15, File(wa, "Images/have.jpg").lastModified()))
        Phone.await { a.text(R.id.syncLast).endsWith(a.getString(R.string.sync_done, 1, 1)) }
        assertEquals(a.getString(R.string.sync_stats, 3, Formatter.formatShortFileSize(a, 35)), a.text(R.id.syncStats))
        val shown = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) }
        assertTrue(a.getString(R.string.notif_done_title, 1) in shown)
    }

    @Test fun wrongPinIsOffline() {
        pair(pin = "1111")
        File(wa, "new.jpg").writeText("new photo")
        val a = syncNow()
        assertEquals("offline", Prefs(a).lastResult)
        Phone.await { a.text(R.id.syncLast) == a.getString(R.string.pc_offline, base) }
    }

    @Test fun failureDuringTheRunIsAnError() {
        pair()
        File(wa, "new.jpg").writeText("new photo")
        pc.removeContext("/api/upload")
        val a = syncNow()
        assertEquals("error:HTTP 404", Prefs(a).lastResult)
        Phone.await { a.text(R.id.syncLast) == a.getString(R.string.sync_failed, "HTTP 404") }
        assertTrue(SyncDb(a).safeOlderThan(Long.MAX_VALUE).isEmpty())
    }
}
