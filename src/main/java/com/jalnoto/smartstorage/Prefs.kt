package com.jalnoto.smartstorage

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the phone remembers: where the PC lives, the PIN that opens it,
 * sync settings, and which folders the owner chose to keep.
 */
class Prefs(private val ctx: Context) {
    /**
     * Setters use apply(), which writes to disk asynchronously, so a read straight after a set
     * still sees the new value in memory.
     */
    private val p = ctx.getSharedPreferences("smartstorage", Context.MODE_PRIVATE)

    var base: String?
        get() = p.getString("base", null)
        set(v) = p.edit().putString("base", v).apply()
    var pin: String?
        get() = p.getString("pin", null)
        set(v) = p.edit().putString("pin", v).apply()
    var pcName: String?
        get() = p.getString("pc", null)
        set(v) = p.edit().putString("pc", v).apply()
    var lastSync: Long
        get() = p.getLong("last", 0)
        set(v) = p.edit().putLong("last", v).apply()
    var lastResult: String?
        get() = p.getString("result", null)
        set(v) = p.edit().putString("result", v).apply()

    var wifiOnly: Boolean
        get() = p.getBoolean("wifi", true)
        set(v) = p.edit().putBoolean("wifi", v).apply()
    var chargingOnly: Boolean
        get() = p.getBoolean("charging", false)
        set(v) = p.edit().putBoolean("charging", v).apply()

    // Whose phone is this, to the server.
    // Defaults to the device name, or the model when there is none.
    var owner: String
        get() = p.getString("owner", null) ?: try {
            // Some devices lack this setting, and a null or a throw falls back to Build.MODEL. The
            // fallback is never stored, so it is worked out again on each read until set.
            Settings.Global.getString(ctx.contentResolver, "device_name")
        } catch (_: Throwable) {
            null
        } ?: Build.MODEL
        set(v) = p.edit().putString("owner", v).apply()

    // Number of free days, 30 by default.
    var freeDays: Int
        get() = p.getInt("freeDays", 30)
        set(v) = p.edit().putInt("freeDays", v).apply()

    var folders: List<Folder>
        get() {
            // Folders are kept as one JSON array string. A missing "uri" or "app" makes getString
            // throw.
            val a = JSONArray(p.getString("folders", "[]"))
            return (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Folder(o.getString("uri"), o.getString("app"), o.optString("label"))
            }
        }
        set(v) {
            val a = JSONArray()
            v.forEach { a.put(JSONObject().put("uri", it.uri).put("app", it.app).put("label", it.label)) }
            p.edit().putString("folders", a.toString()).apply()
        }

    /**
     * Pairing needs both a base and a PIN. A blank value counts as unpaired.
     */
    val paired get() = !base.isNullOrBlank() && !pin.isNullOrBlank()
}
