/*
 * Runs a signed-in user's scan workflow: it takes a camera photo into app storage, decodes it and
 * passes it to Detector, shows a verdict, fills in location, and saves the result as a Scan in
 * Store for SyncWorker to upload. The history page rebuilds a list from Store each time it is
 * shown, and the assist page sends typed questions through Net.assist and shows the replies as
 * chat bubbles. The current photo lives in the shared fields photoFile, bitmap, result and fix.
 * startCamera sets photoFile before the camera returns, onPhoto and save read it, and reset clears
 * it. Everything past the sign-in check assumes binding and store were set in onCreate.
 */
package org.ixdavia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.ixdavia.databinding.ActivityMainBinding
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Locale

// Scan, History and Assist pages, switched by the bottom bar by toggling their visibility.

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Set first in onCreate and readable from outside the class; the assist call passes it to
     * Net.assist.
     */
    lateinit var prefs: Prefs
        private set
    private lateinit var store: Store

    // The kinds offered in the variety picker. Any other variety can still be typed
    // in through "Other".
    private val varieties = listOf(
        "Florida Brilliance", "Florida Radiance", "Sweet Sensation", "Camarosa",
        "Chandler", "Festival", "Albion", "Ruby June", "Winterstar", "Seascape",
        "Fronteras", "Monterey",
    )

    // State of the photo on screen right now and its location fix.
    private var photoFile: File? = null
    /**
     * Null whenever photoFile is null; onPhoto sets it once decoding succeeds.
     */
    private var bitmap: Bitmap? = null
    /**
     * Null when the model is not ready or detection threw; save then records the scan as "manual"
     * with no score or boxes.
     */
    private var result: Result? = null
    /**
     * Holds the newest last known position, but save reads coordinates from the coords text box,
     * which readLocation fills with the same values, so hand edits win.
     */
    private var fix: Location? = null

    /**
     * TakePicture writes the full image to the URI given at launch, and the callback gets true
     * only when a picture was taken, so onPhoto then reads the file named by photoFile.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) onPhoto()
    }
    /**
     * Getting either fine or coarse access counts as granted; readLocation makes its own
     * permission check before reading.
     */
    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) readLocation()
        else binding.root.findViewById<TextView>(R.id.coordNote).setText(R.string.location_denied)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // A user who is not signed in leaves before store and binding are set, so no other method
        // may run for that instance.
        if (!prefs.signedIn) { toLogin(); return }
        store = Store(this)
        // Kept across recreation, so a photo taken while the activity was rebuilt still arrives.
        photoFile = savedInstanceState?.getString("photoFile")?.let(::File)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.who.text = prefs.display
        binding.signOut.setOnClickListener {
            prefs.signOut()
            toLogin()
        }

        // Switch pages.
        binding.nav.setOnItemSelectedListener { item ->
            binding.pageScan.visibility = if (item.itemId == R.id.navScan) View.VISIBLE else View.GONE
            binding.pageHistory.visibility = if (item.itemId == R.id.navHistory) View.VISIBLE else View.GONE
            binding.pageAssist.visibility = if (item.itemId == R.id.navAssist) View.VISIBLE else View.GONE
            // History is rebuilt on every visit, so new saves and changed upload states appear
            // without a restart.
            if (item.itemId == R.id.navHistory) renderHistory()
            true
        }

        setUpScan()
        setUpAssist()

        // Load the model in the background. If it fails the app still works for
        // recording photos — the scan intro shows the error instead.
        lifecycleScope.launch {
            // Loading runs on the IO dispatcher and returns a success flag; on failure
            // Detector.error is appended, with an empty string in place of null.
            val ok = withContext(Dispatchers.IO) { Detector.load(this@MainActivity) }
            if (!ok) {
                binding.root.findViewById<TextView>(R.id.scanIntro).text =
                    getString(R.string.model_failed) + "\n" + (Detector.error ?: "")
            }
        }

        // Scheduled on every launch, so scans saved earlier but not yet uploaded get another
        // attempt.
        SyncWorker.schedule(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photoFile?.let { outState.putString("photoFile", it.path) }
    }

    private fun toLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing keeps Back from returning to the main screen after sign-out.
        finish()
    }

    private fun setUpScan() {
        val v = binding.root
        val varietyBox = v.findViewById<Spinner>(R.id.variety)
        // "Other" is appended after the fixed names, so its position equals varieties.size (12
        // here).
        varietyBox.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            varieties + getString(R.string.variety_other),
        )
        varietyBox.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // With 12 names, picking position 12 shows the free-text box and any other
                // position hides it.
                v.findViewById<View>(R.id.varietyOther).visibility =
                    if (pos == varieties.size) View.VISIBLE else View.GONE
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }

        v.findViewById<View>(R.id.takePhoto).setOnClickListener { startCamera() }
        v.findViewById<View>(R.id.save).setOnClickListener { save() }
        v.findViewById<View>(R.id.again).setOnClickListener { reset() }
    }

    private fun startCamera() {
        val dir = File(filesDir, "photos").apply { mkdirs() }
        // The photo's base name later becomes the scan's id in save, so the image file and its
        // record share one id.
        val file = File(dir, Store.newId() + ".jpg")
        photoFile = file
        // The authority must match a FileProvider entry for the camera app to be able to write
        // into this private file.
        val uri = FileProvider.getUriForFile(this, "$packageName.photos", file)
        // Launching fails when no app can take pictures; requestFix still runs, so the location
        // prompt shows alongside the camera.
        try { takePhoto.launch(uri) } catch (_: Exception) { toast(getString(R.string.no_camera)) }
        requestFix()
    }

    private fun onPhoto() {
        val file = photoFile ?: return
        val v = binding.root
        v.findViewById<TextView>(R.id.scanIntro).setText(R.string.analysing)

        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) { readBitmap(file) }
            // A null bitmap means the file could not be decoded; the intro text stays on the
            // analysing message.
            if (bmp == null) { toast(getString(R.string.err_generic)); return@launch }
            bitmap = bmp
            val r = withContext(Dispatchers.IO) {
                // runCatching turns a detector exception into a null result, which paintVerdict
                // shows as a model failure.
                if (Detector.ready) runCatching { Detector.detect(bmp) }.getOrNull() else null
            }
            result = r

            val shot = v.findViewById<ImageView>(R.id.shot)
            // Shows the Detector.draw rendering of r.boxes over the photo, or the plain photo when
            // there is no result.
            shot.setImageBitmap(if (r != null) Detector.draw(bmp, r.boxes) else bmp)
            shot.visibility = View.VISIBLE
            v.findViewById<View>(R.id.details).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.scanIntro).setText(R.string.scan_intro)

            paintVerdict(r)
            // Read again here because permission may have been granted while the camera was open.
            readLocation()
        }
    }

    // Reads the photo from disk, downsampled by powers of two until its longer side is
    // at most 1600 px, and rotated according to its EXIF orientation.
    private fun readBitmap(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        // Integer division picks the sample: for 4032×3024, 4032 and 2016 exceed 1600, while 1008
        // does not, so sample becomes 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeFile(file.absolutePath, options) ?: return null

        // Only the three pure rotations are handled; mirrored EXIF orientations fall through to 0
        // and are left as decoded.
        val rotation = when (ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (rotation == 0f) return bmp
        val m = Matrix().apply { postRotate(rotation) }
        // Passing true filters the pixels while rotating; the rotated bitmap is returned instead
        // of the decoded one.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }

    private fun paintVerdict(r: Result?) {
        val v = binding.root
        // A null result takes the "clear" colours and texts, while the score line below reports
        // the model failure.
        val suspected = r?.suspected == true
        val box = v.findViewById<LinearLayout>(R.id.verdict)
        box.visibility = View.VISIBLE

        // The strong colour draws the border and all three texts, and the pale wash fills the box.
        val colour = ContextCompat.getColor(this, if (suspected) R.color.warn else R.color.ok)
        val wash = ContextCompat.getColor(this, if (suspected) R.color.warnbg else R.color.okbg)
        box.background = GradientDrawable().apply {
            cornerRadius = 20f
            setColor(wash)
            setStroke(2, colour)
        }

        v.findViewById<TextView>(R.id.verdictTitle).apply {
            setText(if (suspected) R.string.result_suspected else R.string.result_clear)
            setTextColor(colour)
        }
        v.findViewById<TextView>(R.id.verdictBody).apply {
            setText(if (suspected) R.string.suspected_body else R.string.clear_body)
            setTextColor(colour)
        }
        v.findViewById<TextView>(R.id.verdictScore).apply {
            // Score with three decimals and the number of boxes, e.g. "0.842" and "3".
            text = if (r == null) getString(R.string.model_failed)
                   else String.format(getString(R.string.detection_score) + " %.3f   " + getString(R.string.regions) + " %d",
                        r.score, r.boxes.size)
            setTextColor(colour)
        }
    }

    private fun requestFix() {
        // Only fine access is checked here, so a user holding just coarse access is asked again.
        val have = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (have != PackageManager.PERMISSION_GRANTED) {
            askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        } else {
            readLocation()
        }
    }

    // Takes the most recent last known position from GPS or network. Where there is
    // none, the coordinates box is left for typing in.
    private fun readLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Each provider read is wrapped so a throwing or missing provider just drops out; the
        // newest fix by time wins, or null if neither has one.
        val best = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }

        fix = best
        val v = binding.root
        val note = v.findViewById<TextView>(R.id.coordNote)
        if (best != null) {
            // The note carries a label, while the box gets bare "lat, lng" with six decimals and
            // decimal points whatever the locale, the form save's pattern reads back.
            note.text = String.format(getString(R.string.coords_auto) + ": %.6f, %.6f", best.latitude, best.longitude)
            v.findViewById<EditText>(R.id.coords).setText(String.format(Locale.ROOT, "%.6f, %.6f", best.latitude, best.longitude))
        } else {
            note.setText(R.string.coords_none)
        }
    }

    private fun save() {
        val file = photoFile ?: return
        val v = binding.root

        val varietyBox = v.findViewById<Spinner>(R.id.variety)
        // "Other" takes the trimmed typed text; getOrNull turns a position with no entry, such as
        // -1 when nothing is selected, into an empty name.
        val variety = if (varietyBox.selectedItemPosition == varieties.size)
            v.findViewById<EditText>(R.id.varietyOther).text.toString().trim()
        else
            varieties.getOrNull(varietyBox.selectedItemPosition) ?: ""

        val coordsText = v.findViewById<EditText>(R.id.coords).text.toString()
        // Takes the first pair of signed decimals separated by a comma, slash or space, e.g. "52.1
        // / -1.5" gives 52.1 and -1.5; with no match both stay null.
        val match = Regex("(-?\\d+(?:\\.\\d+)?)\\s*[,/ ]\\s*(-?\\d+(?:\\.\\d+)?)").find(coordsText)
        val lat = match?.groupValues?.get(1)?.toDoubleOrNull()
        val lng = match?.groupValues?.get(2)?.toDoubleOrNull()

        val r = result
        val boxes = JSONArray()
        // Each box becomes {"score", "box":[x1,y1,x2,y2]} with doubles; with no result the string
        // is "[]".
        r?.boxes?.forEach { b ->
            boxes.put(JSONObject().apply {
                put("score", b.score.toDouble())
                put("box", JSONArray(listOf(b.x1, b.y1, b.x2, b.y2).map { it.toDouble() }))
            })
        }

        // The id is the photo's base name and the source is "device" only when a detection result
        // exists.
        val scan = Scan(
            file.nameWithoutExtension,
            System.currentTimeMillis(),
            v.findViewById<EditText>(R.id.place).text.toString().trim(),
            lat, lng,
            variety,
            file.name,
            r?.score,
            boxes.toString(),
            r?.suspected == true,
            if (r != null) "device" else "manual",
            false,
        )
        store.add(scan)
        // Scheduling right after the insert lets the new record upload without waiting for the
        // next launch.
        SyncWorker.schedule(this)

        v.findViewById<TextView>(R.id.saveMsg).setText(
            if (scan.suspected) R.string.saved_alert else R.string.saved)
        // Disabled until reset, so one photo cannot be stored as several records.
        v.findViewById<View>(R.id.save).isEnabled = false
        v.findViewById<View>(R.id.again).visibility = View.VISIBLE
    }

    // Clears the current photo and its fields for the next scan.
    private fun reset() {
        val v = binding.root
        // With photoFile null, save returns at once until a new photo is taken; the variety choice
        // and fix are kept for the next scan.
        photoFile = null; bitmap = null; result = null
        v.findViewById<View>(R.id.shot).visibility = View.GONE
        v.findViewById<View>(R.id.verdict).visibility = View.GONE
        v.findViewById<View>(R.id.details).visibility = View.GONE
        v.findViewById<View>(R.id.again).visibility = View.GONE
        v.findViewById<View>(R.id.save).isEnabled = true
        v.findViewById<EditText>(R.id.place).setText("")
        v.findViewById<EditText>(R.id.coords).setText("")
        v.findViewById<TextView>(R.id.saveMsg).setText("")
    }

    private fun renderHistory() {
        val v = binding.root
        val box = v.findViewById<LinearLayout>(R.id.historyList)
        box.removeAllViews()

        val rows = store.recent()
        // Counts records not yet uploaded; zero shows the all-uploaded message.
        val pending = rows.count { !it.synced }
        v.findViewById<TextView>(R.id.pendingNote).text =
            if (pending == 0) getString(R.string.all_uploaded)
            else getString(R.string.pending_count, pending)

        // Set again on each render, replacing the previous listener.
        v.findViewById<View>(R.id.syncNow).setOnClickListener {
            SyncWorker.schedule(this); toast(getString(R.string.sync_now))
        }

        if (rows.isEmpty()) {
            box.addView(TextView(this).apply {
                setText(R.string.history_empty)
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.mut))
            })
            return
        }
        val df = DateFormat.getDateFormat(this)
        val tf = DateFormat.getTimeFormat(this)
        rows.forEach { s ->
            box.addView(TextView(this).apply {
                val when_ = df.format(s.ts) + " " + tf.format(s.ts)
                val result = getString(if (s.suspected) R.string.result_suspected else R.string.result_clear)
                val state = if (s.synced) getString(R.string.uploaded) else getString(R.string.pending_one)
                // Blank place or variety is dropped, so a scan with no place and variety "Albion"
                // reads "Albion · date time".
                text = listOfNotNull(s.place.ifBlank { null }, s.variety.ifBlank { null }, when_).joinToString(" · ") +
                    "\n" + result + (s.score?.let { String.format("  %.3f", it) } ?: "") + "  ·  " + state
                setPadding(0, 18, 0, 18)
                // Suspected rows use the warning colour and the rest a fixed grey.
                setTextColor(if (s.suspected) ContextCompat.getColor(this@MainActivity, R.color.warn) else Color.GRAY)
            })
        }
    }

    private fun setUpAssist() {
        val v = binding.root
        v.findViewById<View>(R.id.ask).setOnClickListener {
            val q = v.findViewById<EditText>(R.id.question).text.toString().trim()
            if (q.isEmpty()) return@setOnClickListener
            v.findViewById<EditText>(R.id.question).setText("")

            val chat = v.findViewById<LinearLayout>(R.id.chat)
            chat.addView(bubble(q, mine = true))
            val pending = bubble(getString(R.string.thinking), mine = false)
            chat.addView(pending)

            lifecycleScope.launch {
                val answer = withContext(Dispatchers.IO) {
                    try {
                        // The first configured locale's language code goes with the question.
                        val lang = resources.configuration.locales[0].language
                        val o = Net.assist(prefs, q, lang)
                        // Up to five cited sources are appended below the answer text.
                        val refs = o.optJSONArray("refs")
                        val sb = StringBuilder(o.optString("text"))
                        if (refs != null && refs.length() > 0) {
                            sb.append("\n\n").append(getString(R.string.sources)).append(":")
                            // At most five sources are listed, each as "• author year — title",
                            // with blank author or year left out.
                            for (i in 0 until minOf(refs.length(), 5)) {
                                val r = refs.getJSONObject(i)
                                sb.append("\n• ").append(
                                    listOf(r.optString("author"), r.optString("year"))
                                        .filter { it.isNotBlank() }.joinToString(" ")
                                ).append(" — ").append(r.optString("title"))
                            }
                        }
                        sb.toString()
                    } catch (e: ApiError) {
                        // HTTP 503 gets the no-key message; any other ApiError or exception shows
                        // the offline message.
                        if (e.code == 503) getString(R.string.assist_no_key) else getString(R.string.assist_offline)
                    } catch (_: Exception) {
                        getString(R.string.assist_offline)
                    }
                }
                // The launch runs on the main thread, so the placeholder bubble's text is replaced
                // in place once the answer arrives.
                pending.text = answer
            }
        }
    }

    /**
     * The user's own bubbles use the accent fill, white text and the end side; replies use a
     * translucent grey fill on the start side.
     */
    private fun bubble(text: String, mine: Boolean): TextView = TextView(this).apply {
        this.text = text
        setPadding(28, 22, 28, 22)
        background = GradientDrawable().apply {
            cornerRadius = 26f
            setColor(if (mine) ContextCompat.getColor(this@MainActivity, R.color.acc) else Color.argb(28, 128, 128, 128))
        }
        if (mine) setTextColor(Color.WHITE)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = 14
            gravity = if (mine) Gravity.END else Gravity.START
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    @Throws(FileNotFoundException::class)
    private fun unusedWriter(f: File, bmp: Bitmap): Boolean =
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
}
