package com.jalnoto.smartstorage

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun noUpdateCheck() {
        ctx.getSharedPreferences("upd", 0).edit().putLong("checked", System.currentTimeMillis()).commit()
    }

    @Test fun opensWithSavedSettings() {
        val a = Phone.start()
        val b = a.findViewById<android.view.View>(R.id.swWifi)
        assertTrue((b as com.google.android.material.materialswitch.MaterialSwitch).isChecked)
        assertTrue(a.findViewById<com.google.android.material.chip.Chip>(R.id.d30).isChecked)
        assertEquals(a.getString(R.string.pc_none), a.findViewById<android.widget.TextView>(R.id.pcStatus).text.toString())
    }
}
