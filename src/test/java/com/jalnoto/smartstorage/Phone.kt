package com.jalnoto.smartstorage

import android.Manifest
import android.content.pm.ProviderInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import PhoneStorage

/** The app as Android starts it: the manifest's startup provider, the phone's storage, then the screen. */
object Phone {
    fun start(): MainActivity {
        // The phone is on a working Wi-Fi network, which WorkManager's network constraint needs.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.jalnoto.smartstorage.androidx-startup")
        // A documents provider must be exported, grant Uri permissions and be guarded by MANAGE_DOCUMENTS.
        Robolectric.buildContentProvider(PhoneStorage::class.java).create(ProviderInfo().apply {
            authority = PhoneStorage.AUTHORITY; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
        })
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Lets the main thread and the app's background work run until [done] holds. */
    fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Waits for a run of the unique work [name] to end, finished or waiting to be tried again. */
    fun awaitWork(name: String) = await {
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get()
            .let { it.isNotEmpty() && it.all { w -> w.state.isFinished || w.runAttemptCount > 0 && w.state == WorkInfo.State.ENQUEUED } }
    }
}
