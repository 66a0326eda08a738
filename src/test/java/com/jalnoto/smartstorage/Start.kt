package com.jalnoto.smartstorage

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.zxing.client.android.Intents
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import PhoneStorage

/**
 * The README's start, not part of the test run: opens the app as Android would, answers the QR scan
 * with -Dqr as the camera would and the folder picker with -Dfolder as the system picker would,
 * waits for the sync, and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test fun start() {
        // Notifications allowed, as a user would allow them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val folder = System.getProperty("folder")?.let { File(it).absoluteFile }
        if (folder != null) PhoneStorage.root = folder.parentFile
        val a = Phone.start(checkUpdate = true)
        System.getProperty("qr")?.let { qr ->
            a.findViewById<View>(R.id.btnScan).performClick()
            Phone.answer(a, Intent().putExtra(Intents.Scan.RESULT, qr))
        }
        if (folder != null) {
            a.findViewById<View>(R.id.btnAddWa).performClick()
            // The hint shows at once; the update dialog may come later and be the latest.
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Phone.answer(a, Intent().setData(PhoneStorage.tree(folder)))
            Phone.awaitWork(SyncWorker.NOW)
        }
        // Two seconds for the PC check, the update check and the sync's last state to reach the screen.
        val until = System.currentTimeMillis() + 2000
        Phone.await { System.currentTimeMillis() > until }
        val screen = a.window.decorView
        val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        screen.draw(canvas)
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView?.let { d ->
            canvas.translate((screen.width - d.width) / 2f, (screen.height - d.height) / 2f); d.draw(canvas)
        }
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
