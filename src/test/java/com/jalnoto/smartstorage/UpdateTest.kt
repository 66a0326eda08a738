package com.jalnoto.smartstorage

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpsServer
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import UpdateSite

/** The daily update check, against the update site's stand-in (updates.example is this machine here). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    private var site: HttpsServer? = null

    private fun site(version: String) {
        site?.stop(0)
        site = UpdateSite.start(version, tmp.newFile("smartstorage-$version.apk").toPath(), Path.of("target/update-site.p12"), 443)
    }

    @After fun stop() { site?.stop(0) }

    private fun checked(a: MainActivity) = a.getSharedPreferences("upd", 0).getLong("checked", 0)

    @Test fun newerVersionOffersItsDownload() {
        site("1.0.0")
        val a = Phone.start(checkUpdate = true)
        val d = Phone.dialog()
        assertEquals(a.getString(R.string.upd_title, "1.0.0"), d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val get = Phone.await { shadowOf(a).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, get.action)
        assertEquals("https://updates.example/download/smartstorage-1.0.0.apk", get.dataString)
    }

    @Test fun sameVersionShowsNothingAndIsCheckedOnceADay() {
        site("0.9.0")
        val a = Phone.start(checkUpdate = true)
        Phone.await { checked(a) > 0 }
        site("1.0.0")
        Phone.screen.pause().resume()
        Thread.sleep(500); Phone.await { true }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun failedCheckIsTriedAtTheNextResume() {
        val a = Phone.start(checkUpdate = true)
        Thread.sleep(500); Phone.await { true }
        assertEquals(0, checked(a))
        site("1.0.0")
        Phone.screen.pause().resume()
        Phone.dialog()
        assertTrue(checked(a) > 0)
    }

    @Test fun newerComparesNumbersPartByPart() {
        assertTrue(Api.newer("1.10", "1.9"))
        assertFalse(Api.newer("1.9", "1.10"))
        assertFalse(Api.newer("1.2", "1.2.0"))
        assertFalse(Api.newer("1.2.0", "1.2"))
        assertTrue(Api.newer("1.2.1", "1.2"))
        assertFalse(Api.newer("1.x", "1.0"))
    }
}
