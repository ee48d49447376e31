package org.ixdavia

import ai.onnxruntime.OrtEnvironment
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.MediaStore
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions as perms
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The jobs as a user runs them, through LoginActivity and MainActivity; MockWebServer plays the server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val server = MockWebServer()
    /** Where startCamera puts photos, and SyncWorker reads them. */
    private val photos = File(app.filesDir, "photos")

    /**
     * Android creates the manifest's providers when the process starts, and androidx.startup's
     * provider then initialises WorkManager; Robolectric creates them only when first asked for,
     * and keeps the static instances from the test before.
     */
    @Before fun startProcess() {
        for ((c, f) in listOf(androidx.work.impl.WorkManagerImpl::class.java to "sDefaultInstance",
                androidx.work.impl.WorkManagerImpl::class.java to "sDelegatedInstance",
                androidx.startup.AppInitializer::class.java to "sInstance")) {
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        detector("session").set(null, null)
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        app.contentResolver.acquireContentProviderClient("org.ixdavia.androidx-startup")!!.close()
    }

    @After fun stop() = server.shutdown()

    private fun detector(field: String) = Detector::class.java.getDeclaredField(field).apply { isAccessible = true }

    private fun waitFor(cond: () -> Boolean) {
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    private fun signedIn() { prefs.server = server.url("/").toString(); prefs.token = "t1"; prefs.display = "Ana" }

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun signIn(serverText: String, user: String, pass: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.server).setText(serverText)
        a.findViewById<EditText>(R.id.user).setText(user)
        a.findViewById<EditText>(R.id.pass).setText(pass)
        a.findViewById<View>(R.id.signIn).performClick()
        return a
    }

    @Test fun loginFormPrefillsSavedServer() {
        prefs.server = "http://127.0.0.1:9/"
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("http://127.0.0.1:9", text(a, R.id.server))
    }

    @Test fun signInOpensMainWithDisplayName() {
        server.enqueue(MockResponse().setBody("""{"token":"t9","username":"ana","display":"Ana G","role":"farmer"}"""))
        val a = signIn(server.url("/").toString(), "ana", "pw")
        waitFor { a.isFinishing }
        val req = server.takeRequest()
        assertEquals("/api/login", req.path)
        assertTrue(req.body.readUtf8().contains("pw"))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("Ana G", text(main(), R.id.who))
    }

    @Test fun signInErrors() {
        assertEquals(app.getString(R.string.no_server), text(signIn("", "ana", "pw"), R.id.msg))
        val noPass = signIn("http://127.0.0.1:9", "ana", "")
        assertTrue(noPass.findViewById<View>(R.id.signIn).isEnabled)
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"detail":"bad"}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"detail":"db down"}"""))
        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>"))
        for (want in listOf(app.getString(R.string.sign_in_failed), "db down", "HTTP 502")) {
            val a = signIn(server.url("/").toString(), "ana", "pw")
            waitFor { a.findViewById<View>(R.id.signIn).isEnabled }
            assertEquals(want, text(a, R.id.msg))
        }
        assertFalse(prefs.signedIn)
    }

    @Test fun savedSessionSkipsFormAndNoSessionGoesBack() {
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
        signedIn()
        val l = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(l.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(l).nextStartedActivity.component!!.className)
    }

    @Test fun pagesAndSignOut() {
        signedIn()
        val m = main()
        fun shown() = listOf(R.id.pageScan, R.id.pageHistory, R.id.pageAssist).filter { m.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(R.id.pageScan), shown())
        val nav = m.findViewById<BottomNavigationView>(R.id.nav)
        nav.selectedItemId = R.id.navHistory
        assertEquals(listOf(R.id.pageHistory), shown())
        assertEquals(app.getString(R.string.all_uploaded), text(m, R.id.pendingNote))
        assertEquals(app.getString(R.string.history_empty), (m.findViewById<LinearLayout>(R.id.historyList).getChildAt(0) as TextView).text)
        nav.selectedItemId = R.id.navAssist
        assertEquals(listOf(R.id.pageAssist), shown())
        m.findViewById<View>(R.id.signOut).performClick()
        assertFalse(prefs.signedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
        val l = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(prefs.server, text(l, R.id.server))
    }

    private fun ask(m: MainActivity, q: String): TextView? {
        m.findViewById<EditText>(R.id.question).setText(q)
        m.findViewById<View>(R.id.ask).performClick()
        val chat = m.findViewById<LinearLayout>(R.id.chat)
        if (chat.childCount == 0) return null
        val reply = chat.getChildAt(chat.childCount - 1) as TextView
        waitFor { reply.text != app.getString(R.string.thinking) }
        return reply
    }

    @Test fun assistAnswersWithFiveSources() {
        signedIn()
        val refs = (1..7).joinToString(",") { """{"author":"A$it","year":"20$it","title":"T$it"}""" }
        server.enqueue(MockResponse().setBody("""{"text":"Remove the leaves.","refs":[$refs]}"""))
        server.enqueue(MockResponse().setResponseCode(503).setBody("""{"detail":"no key"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        val m = main()
        assertNull(ask(m, "  "))
        val answer = ask(m, "red spots?")!!.text.toString()
        assertTrue(answer.startsWith("Remove the leaves.\n\n" + app.getString(R.string.sources)))
        assertTrue(answer.contains("• A5 205 — T5") && !answer.contains("A6"))
        assertEquals("Bearer t1", server.takeRequest().getHeader("Authorization"))
        assertEquals(app.getString(R.string.assist_no_key), ask(m, "again?")!!.text)
        assertEquals(app.getString(R.string.assist_offline), ask(m, "and again?")!!.text)
        assertEquals(6, m.findViewById<LinearLayout>(R.id.chat).childCount)
    }

    @Test fun meAnswersForTokenAndRefusesStaleOne() {
        signedIn()
        server.enqueue(MockResponse().setBody("""{"username":"ana","display":"Ana"}"""))
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"detail":"unknown token"}"""))
        assertEquals("ana", Net.me(prefs).getString("username"))
        val e = runCatching { Net.me(prefs) }.exceptionOrNull() as ApiError
        assertEquals(401 to "unknown token", e.code to e.message)
    }

    private fun scan(id: String, photo: Boolean = true) = Scan(id, 1000L, "Plot 4", 52.1, null, "Albion", "$id.jpg",
        null, "[]", false, "manual", false).also {
        if (photo) photos.apply { mkdirs() }.resolve("$id.jpg").writeBytes(byteArrayOf(1, 2, 3))
    }

    /**
     * Runs SyncWorker through WorkManager as schedule does, less its network constraint: this host
     * reports no network state that WorkManager can read. Returns the finished or retrying run.
     */
    private fun runSync(): androidx.work.WorkInfo {
        val req = androidx.work.OneTimeWorkRequest.Builder(SyncWorker::class.java).build()
        val wm = androidx.work.WorkManager.getInstance(app)
        wm.enqueue(req)
        var info: androidx.work.WorkInfo? = null
        waitFor { info = wm.getWorkInfoById(req.id).get(); info!!.state.isFinished || info!!.runAttemptCount > 0 && info!!.state == androidx.work.WorkInfo.State.ENQUEUED }
        return info!!
    }

    @Test fun backgroundUploadMarksScansSynced() {
        signedIn()
        val store = Store(app)
        store.add(scan("a1")); store.add(scan("a2", photo = false))
        server.enqueue(MockResponse().setBody("""{"id":"a1"}"""))
        assertEquals(androidx.work.WorkInfo.State.SUCCEEDED, runSync().state)
        assertEquals(0, store.pendingCount())
        val body = server.takeRequest().body.readUtf8()
        assertTrue(body.contains("Plot 4") && body.contains("filename=\"a1.jpg\""))
        assertEquals(1, server.requestCount)
    }

    @Test fun uploadStopsOn401AndRetriesWhenUnreachable() {
        signedIn()
        val store = Store(app)
        store.add(scan("b1")); store.add(scan("b2"))
        server.enqueue(MockResponse().setResponseCode(401))
        assertEquals(androidx.work.WorkInfo.State.SUCCEEDED, runSync().state)
        assertEquals(1 to 2, server.requestCount to store.pendingCount())
        server.shutdown()
        assertEquals(androidx.work.WorkInfo.State.ENQUEUED, runSync().state)
        assertEquals(2, store.pendingCount())
    }

    private fun leaf(spot: Boolean): Bitmap {
        val b = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(Color.rgb(60, 140, 50))
        if (spot) c.drawCircle(300f, 600f, 60f, Paint().apply { color = Color.rgb(170, 40, 40) })
        return b
    }

    /**
     * Plays the camera, which may tag the photo with an EXIF orientation, and may see the activity
     * recreated (as on rotation) while it is open; returns the location permission request, if
     * one was made beside it.
     */
    private fun photograph(m: MainActivity, bmp: Bitmap, orientation: Int? = null,
            recreated: ActivityController<MainActivity>? = null): org.robolectric.shadows.ShadowActivity.IntentForResult? {
        m.findViewById<View>(R.id.takePhoto).performClick()
        val (camera, others) = generateSequence { shadowOf(m).nextStartedActivityForResult }.toList()
            .partition { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val started = camera.single()
        val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://org.ixdavia.photos", "${uri.scheme}://${uri.authority}")
        m.contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        if (orientation != null) ExifInterface(File(photos, uri.lastPathSegment!!)).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()); saveAttributes()
        }
        val shown = if (recreated == null) m.also { shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent()) }
            else recreated.recreate().get().also { shadowOf(it).callOnActivityResult(started.requestCode, Activity.RESULT_OK, Intent()) }
        waitFor { shown.findViewById<View>(R.id.verdict).visibility == View.VISIBLE }
        return others.singleOrNull()
    }

    /** In a locale with decimal commas, and turned while the camera is open. */
    @Test @Config(qualifiers = "de-rDE") fun scanSuspectedSpotSaveAndHistory() {
        signedIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        for ((p, t, lat) in listOf(Triple("gps", 1000L, 10.0), Triple("network", 2000L, 52.25))) {
            shadowOf(lm).setLastKnownLocation(p, Location(p).apply { time = t; latitude = lat; longitude = -1.5 })
        }
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { Detector.ready }
        photograph(c.get(), leaf(spot = true), recreated = c)
        val m = c.get()
        assertEquals(app.getString(R.string.result_suspected), text(m, R.id.verdictTitle))
        assertTrue(text(m, R.id.verdictScore).endsWith(app.getString(R.string.regions) + " 1"))
        assertEquals("52.250000, -1.500000", text(m, R.id.coords))
        m.findViewById<EditText>(R.id.place).setText("Plot 7")
        m.findViewById<View>(R.id.save).performClick()
        assertEquals(app.getString(R.string.saved_alert), text(m, R.id.saveMsg))
        assertFalse(m.findViewById<View>(R.id.save).isEnabled)
        val s = Store(app).recent().single()
        assertEquals(listOf("device", "Plot 7", "Florida Brilliance"), listOf(s.mode, s.place, s.variety))
        assertEquals(52.25, s.lat!!, 1e-9)
        val box = org.json.JSONArray(s.boxesJson).getJSONObject(0).getJSONArray("box")
        assertTrue(box.getDouble(0) < 300 && box.getDouble(2) > 300 && box.getDouble(1) < 600 && box.getDouble(3) > 600)
        m.findViewById<View>(R.id.again).performClick()
        assertTrue(m.findViewById<View>(R.id.save).isEnabled)
        m.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.navHistory
        assertEquals(app.getString(R.string.pending_count, 1), text(m, R.id.pendingNote))
        val row = (m.findViewById<LinearLayout>(R.id.historyList).getChildAt(0) as TextView).text.toString()
        assertTrue(row.startsWith("Plot 7 · Florida Brilliance · ") && row.endsWith(app.getString(R.string.pending_one)))
    }

    @Test fun plainLeafIsClearAndLocationDenied() {
        signedIn()
        val m = main()
        waitFor { Detector.ready }
        m.findViewById<android.widget.Spinner>(R.id.variety).setSelection(12)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.varietyOther).visibility)
        val ask = photograph(m, leaf(spot = false))!!
        assertEquals(app.getString(R.string.result_clear), text(m, R.id.verdictTitle))
        shadowOf(m).receiveResult(ask.intent, Activity.RESULT_OK, Intent()
            .putExtra(perms.EXTRA_PERMISSIONS, ask.intent.getStringArrayExtra(perms.EXTRA_PERMISSIONS))
            .putExtra(perms.EXTRA_PERMISSION_GRANT_RESULTS, intArrayOf(-1, -1)))
        assertEquals(app.getString(R.string.location_denied), text(m, R.id.coordNote))
        assertEquals("", text(m, R.id.coords))
        m.findViewById<EditText>(R.id.varietyOther).setText(" Mara des Bois ")
        m.findViewById<View>(R.id.save).performClick()
        assertEquals(app.getString(R.string.saved), text(m, R.id.saveMsg))
        val s = Store(app).recent().single()
        assertEquals(listOf<Any?>("Mara des Bois", null, null, false), listOf(s.variety, s.lat, s.lng, s.suspected))
    }

    @Test @Config(shadows = [NoModelAssets::class]) fun missingModelShowsErrorAndSavesManual() {
        signedIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val m = main()
        waitFor { text(m, R.id.scanIntro).startsWith(app.getString(R.string.model_failed)) }
        assertEquals(app.getString(R.string.model_failed) + "\nFileNotFoundException: yolo26n.onnx", text(m, R.id.scanIntro))
        photograph(m, leaf(spot = true))
        assertEquals(app.getString(R.string.model_failed), text(m, R.id.verdictScore))
        assertEquals(app.getString(R.string.coords_none), text(m, R.id.coordNote))
        m.findViewById<EditText>(R.id.coords).setText("52.1 / -1.5")
        m.findViewById<View>(R.id.save).performClick()
        val s = Store(app).recent().single()
        assertEquals(listOf<Any?>("manual", null, "[]", 52.1, -1.5), listOf(s.mode, s.score, s.boxesJson, s.lat, s.lng))
    }

    @Test fun photoIsDownsampledAndTurnedUpright() {
        signedIn()
        val m = main()
        val wide = Bitmap.createBitmap(3300, 1200, Bitmap.Config.ARGB_8888)
        Canvas(wide).apply { drawColor(Color.rgb(60, 140, 50)); drawCircle(400f, 300f, 150f, Paint().apply { color = Color.RED }) }
        photograph(m, wide, ExifInterface.ORIENTATION_ROTATE_90)
        val shown = (m.findViewById<ImageView>(R.id.shot).drawable as BitmapDrawable).bitmap
        assertEquals(300 to 825, shown.width to shown.height)
        val spot = shown.getPixel(224, 100)
        assertTrue(Color.red(spot) > 200 && Color.green(spot) < 80)
    }

    private fun detectWith(model: String): Result {
        val env = OrtEnvironment.getEnvironment()
        detector("env").set(null, env)
        detector("session").set(null, env.createSession(javaClass.getResourceAsStream("/$model")!!.readBytes()))
        return Detector.detect(Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888))
    }

    @Test fun detectorRules() {
        // 1280x960 letterboxes at scale 0.5 with 80 px above: boxes come back doubled, 160 px up, clamped.
        val r = detectWith("fixed_boxes.onnx")
        assertEquals(0.9f to true, r.score to r.suspected)
        assertEquals(listOf(Box(0.9f, 160f, 160f, 240f, 240f), Box(0.3f, 760f, 600f, 840f, 680f), Box(0.26f, 0f, 0f, 60f, 60f)), r.boxes)
        val faint = detectWith("faint_box.onnx")
        assertEquals(listOf(0.3f, false, 1), listOf(faint.score, faint.suspected, faint.boxes.size))
    }

    @Test fun storeRules() {
        val store = Store(app)
        store.add(scan("c1").copy(ts = 1)); store.add(scan("c2").copy(ts = 2))
        store.markSynced("c1")
        assertEquals(listOf("c2"), store.pending().map { it.id })
        assertEquals(listOf("c2", "c1"), store.recent().map { it.id })
        store.add(scan("c1").copy(ts = 1))
        assertEquals(2, store.pendingCount())
        val back = store.recent().last()
        assertEquals(listOf(null, 52.1, null), listOf(back.score, back.lat, back.lng))
    }
}
