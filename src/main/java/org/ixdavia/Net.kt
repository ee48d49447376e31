/*
 * Wraps the server's JSON API with one shared OkHttp client. Each public call builds a request,
 * resolves its URL from the server saved in Prefs, and passes through call(), which parses the
 * reply or throws ApiError. login must come first: it saves the server, then stores the token that
 * later calls send as a Bearer header. All calls block, so callers run them off the main thread.
 */
package org.ixdavia

import android.content.Context
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Net {
    /**
     * One client serves every request; connecting may take 20 seconds, reading and writing 90.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private fun url(prefs: Prefs, path: String): String {
        val s = prefs.server; val base = if (s.startsWith("http://") || s.startsWith("https://")) s else "https://$s"
        return "$base/api/$path"
    }

    private fun call(req: Request): JSONObject {
        client.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // A non-JSON error body makes runCatching yield null, and a blank detail also
                // falls back, so a 500 reply throws ApiError(500, "HTTP 500").
                val msg = runCatching { JSONObject(body).optString("detail") }.getOrNull()
                throw ApiError(r.code, msg?.takeIf { it.isNotBlank() } ?: "HTTP ${r.code}")
            }
            // An empty success body gives an empty JSONObject; a non-JSON success body throws
            // JSONException.
            return if (body.isBlank()) JSONObject() else JSONObject(body)
        }
    }

    // --- auth ---
    fun login(prefs: Prefs, server: String, user: String, pass: String): JSONObject {
        prefs.server = server // store before url()
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("username", user).addFormDataPart("password", pass).build()
        val o = call(Request.Builder().url(url(prefs, "login")).post(form).build())
        // optString returns "" when token is absent, which leaves signedIn false.
        prefs.token = o.optString("token")
        prefs.display = o.optString("display").ifBlank { o.optString("username") }
        prefs.role = o.optString("role", "farmer")
        return o
    }

    /**
     * A stale or empty token makes the server's error status surface as ApiError.
     */
    fun me(prefs: Prefs): JSONObject =
        call(Request.Builder().url(url(prefs, "me")).header("Authorization", "Bearer ${prefs.token}").get().build())

    // --- scans ---
    fun sync(ctx: Context, prefs: Prefs, s: Scan): Boolean {
        val photo = File(ctx.filesDir, "photos/${s.photo}")
        if (!photo.isFile) return true // nothing to upload; treat as done
        // Null lat, lng and score go as empty strings, and suspected as "1" or "0".
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("record_id", s.id)
            .addFormDataPart("ts", s.ts.toString())
            .addFormDataPart("place", s.place)
            .addFormDataPart("lat", s.lat?.toString() ?: "")
            .addFormDataPart("lng", s.lng?.toString() ?: "")
            .addFormDataPart("variety", s.variety)
            .addFormDataPart("score", s.score?.toString() ?: "")
            .addFormDataPart("boxes", s.boxesJson)
            .addFormDataPart("suspected", if (s.suspected) "1" else "0")
            .addFormDataPart("model", Detector.MODEL_NAME)
            .addFormDataPart("mode", s.mode)
            .addFormDataPart("lang", Locale.getDefault().language)
            .addFormDataPart("photo", s.photo, photo.asRequestBody("image/jpeg".toMediaType()))
            .build()
        val o = call(Request.Builder().url(url(prefs, "sync"))
            .header("Authorization", "Bearer ${prefs.token}").post(form).build())
        // A success reply without "id" returns false, while HTTP failures throw instead.
        return o.has("id")
    }

    /**
     * Unlike sync, the language here comes from the caller, not the device locale.
     */
    fun assist(prefs: Prefs, question: String, lang: String): JSONObject {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("q", question).addFormDataPart("lang", lang).build()
        return call(Request.Builder().url(url(prefs, "assist"))
            .header("Authorization", "Bearer ${prefs.token}").post(form).build())
    }

    private fun text(s: String): RequestBody = s.toRequestBody("text/plain".toMediaType())
}
