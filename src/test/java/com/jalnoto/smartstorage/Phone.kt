package com.jalnoto.smartstorage

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import PhoneStorage

/** The app as Android starts it: the manifest's startup provider, the phone's storage, then the screen. */
object Phone {
    private val app get() = RuntimeEnvironment.getApplication()

    fun start(checkUpdate: Boolean = false): MainActivity {
        // Robolectric gives each test a new application but keeps static state: WorkManager and
        // androidx.startup begin afresh, as in a new process.
        for ((c, f) in listOf(WorkManagerImpl::class.java to "sDefaultInstance",
                WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance"))
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        if (!checkUpdate) app.getSharedPreferences("upd", 0).edit().putLong("checked", System.currentTimeMillis()).commit()
        // The phone is on a working Wi-Fi network, which WorkManager's network constraint needs.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.jalnoto.smartstorage.androidx-startup")
        storage()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        return screen.get()
    }

    lateinit var screen: ActivityController<MainActivity>

    /** The phone's storage; a documents provider is exported, grants Uri permissions and is guarded by MANAGE_DOCUMENTS. */
    fun storage() {
        Robolectric.buildContentProvider(PhoneStorage::class.java).create(ProviderInfo().apply {
            authority = PhoneStorage.AUTHORITY; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
        })
    }

    /** Lets the main thread, its clock and the app's background work run until [done] holds. */
    fun <T> await(done: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            done()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun dialog(): AlertDialog = await { ShadowDialog.getLatestDialog() as AlertDialog? }

    /** Answers the activity that [a] started last with [data], as the camera or the folder picker would. */
    fun answer(a: Activity, data: Intent): Intent {
        val started = await { shadowOf(a).nextStartedActivityForResult }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data)
        await { true }
        return started.intent
    }

    /** Waits for a run of the unique work [name] to end, finished or waiting to be tried again. */
    fun awaitWork(name: String) = await {
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
            .let { it.isNotEmpty() && it.all { w -> w.state.isFinished || w.runAttemptCount > 0 && w.state == WorkInfo.State.ENQUEUED } }
    }
}

/** The text a view of the screen shows. */
fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
