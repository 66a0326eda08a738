package com.jalnoto.smartstorage

import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Talks to the PC's server. Three pieces:
 *   - [check]   — do we hold the right PIN, and to which PC?
 *   - [have]    — which of these hashes already live there (so we skip them)?
 *   - [upload]  — send the file, streamed from its source.
 */
class Api(private val base: String, private val pin: String, private val owner: String? = null) {

    companion object {
        /** The site that publishes the latest app version. */
        const val SITE = "https://updates.example"

        /**
         * Ask the site whether a newer phone app exists.
         * Returns (version, direct APK url), or null on a non-success response.
         */
        fun latest(): Pair<String, String>? {
            val http = OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
            http.newCall(Request.Builder().url("$SITE/download/latest.json").build()).execute().use { r ->
                if (!r.isSuccessful) return null
                val j = JSONObject(r.body!!.string())
                return j.optString("version") to ("$SITE/" + j.optString("android"))
            }
        }

        /** Is version `a` newer than `b`? Naive dotted compare, good enough. */
        fun newer(a: String, b: String): Boolean {
            // Missing or non-numeric parts count as 0, so "1.2" equals "1.2.0" and "1.10" is newer
            // than "1.9".
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            // Equal versions are not newer.
            return false
        }

        /**
         * Accept what the PC puts on screen and pull out base + pin:
         *   "http://192.168.1.7:7878/?pin=123456"
         *   "https://my-vault.example/?pin=…"
         * Only http(s) URLs with a host and a pin are accepted.
         */
        fun parseQr(text: String): Pair<String, String>? {
            val u = runCatching { Uri.parse(text.trim()) }.getOrNull() ?: return null
            val pin = u.getQueryParameter("pin") ?: return null
            if (u.scheme != "http" && u.scheme != "https") return null
            if (u.host.isNullOrBlank()) return null
            // Uri.port is -1 when the text gives no port, so none is added.
            val port = if (u.port > 0) ":${u.port}" else ""
            return "${u.scheme}://${u.host}$port" to pin
        }
    }

    /**
     * Read and write get ten minutes so large streamed files can finish. Connecting stays at 8
     * seconds so an unreachable PC fails fast.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .writeTimeout(10, TimeUnit.MINUTES)
        .build()

    /** Returns the PC's name, or throws ("PIN" on 401, else "HTTP <code>"). */
    fun check(): String {
        val req = Request.Builder().url("$base/api/phone/check")
            .header("x-pin", pin).build()
        http.newCall(req).execute().use { r ->
            if (r.code == 401) throw IllegalStateException("PIN")
            if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code}")
            return JSONObject(r.body!!.string()).optString("name", "PC")
        }
    }

    /** Which of [shas] the PC already holds. On a non-success response, assume none. */
    fun have(shas: List<String>): Set<String> {
        val body = JSONObject().put("sha256", JSONArray(shas)).toString()
            .toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("$base/api/phone/has").header("x-pin", pin).post(body).build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return emptySet()
            val arr = JSONObject(r.body!!.string()).optJSONArray("have") ?: return emptySet()
            return (0 until arr.length()).map { arr.getString(it) }.toSet()
        }
    }

    /**
     * Send one file. The part is streamed from [open]; its length is [size],
     * or unknown when [size] is negative.
     */
    fun upload(name: String, mime: String?, size: Long, source: String, open: () -> InputStream): String {
        val fileBody = object : RequestBody() {
            override fun contentType() = (mime ?: "application/octet-stream").toMediaType()

            // A length of -1 tells OkHttp the size is unknown.
            override fun contentLength(): Long = if (size >= 0) size else -1L

            // open() runs on each write, so a body written more than once gets a fresh stream
            // every time.
            override fun writeTo(sink: BufferedSink) {
                open().use { input -> sink.writeAll(input.source()) }
            }
        }
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("source", source)
        // The owner part is sent only when it has non-blank text.
        if (!owner.isNullOrBlank()) builder.addFormDataPart("owner", owner)
        val multipart = builder.addFormDataPart("file", name, fileBody).build()

        val req = Request.Builder().url("$base/api/upload").header("x-pin", pin).post(multipart).build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code}")
            // Falls back to "new" when the reply has no status.
            return JSONObject(r.body!!.string()).optString("status", "new")
        }
    }
}
