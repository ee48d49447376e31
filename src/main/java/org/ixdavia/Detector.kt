/*
 * Runs a bundled ONNX leaf detector on Android bitmaps and draws its boxes. `load` must succeed
 * before `detect`, because `detect` throws while the shared session is null. `detect` letterboxes
 * the bitmap into a 640×640 tensor and runs the session. It then reads either of two output
 * layouts and applies NMS only to the raw one. It maps the boxes back to source pixels and builds
 * a Result from the best score, the screen decision, the kept boxes and the elapsed time. `draw`
 * outlines boxes on a copy of an image.
 */
package org.ixdavia

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import java.nio.FloatBuffer

/** On-device YOLO26n detector. */
object Detector {

    /**
     * Filters only the returned box list; the screen decision uses the maximum score taken before
     * this filter.
     */
    const val BOX_THRESHOLD = 0.25f
    /**
     * For example, a best box at 0.30 is returned as a box but the screen is not positive.
     */
    const val SCREEN_THRESHOLD = 0.378f   // max-box score >= this counts as a positive screen
    const val MODEL_NAME = "YOLO26n-leaf-640"
    private const val IMGSZ = 640
    /**
     * Checked only in the six-column layout; the raw-layout branch never looks at class.
     */
    private const val NEO_CLASS = 0

    /**
     * Assigned together with `session` in `load`, and passed to `createTensor` in `detect`.
     */
    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null

    /** Last load failure, surfaced on-screen instead of a silent crash. */
    @Volatile var error: String? = null
        private set

    val ready: Boolean get() = session != null

    /**
     * Synchronized so concurrent callers build at most one session; later calls return true at
     * once.
     */
    @Synchronized
    fun load(ctx: Context): Boolean {
        if (session != null) return true
        return try {
            // The whole model is read into memory because the session is created from a byte
            // array.
            val bytes = ctx.assets.open("yolo26n.onnx").use { it.readBytes() }
            val e = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply {
                // Uses half the cores, at least one: 2 cores give 1 thread, 8 cores give 4.
                setIntraOpNumThreads((Runtime.getRuntime().availableProcessors() / 2).coerceAtLeast(1))
            }
            session = e.createSession(bytes, opts)
            env = e
            error = null
            true
        } catch (t: Throwable) {
            // Any Throwable is recorded rather than rethrown, and the session stays null so
            // `ready` stays false.
            error = "${t.javaClass.simpleName}: ${t.message}"
            false
        }
    }

    /** Letterbox to 640 (gray 114), /255, NCHW. Returns buffer + scale + pad. */
    private fun letterbox(src: Bitmap): Triple<FloatBuffer, Float, Pair<Int, Int>> {
        // Fits the image inside 640 while keeping its aspect ratio: 1280×960 gives scale 0.5, size
        // 640×480, dx 0 and dy 80.
        val scale = minOf(IMGSZ / src.width.toFloat(), IMGSZ / src.height.toFloat())
        // The floor of 1 keeps very thin images from producing a zero-size bitmap.
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        val dx = (IMGSZ - w) / 2
        val dy = (IMGSZ - h) / 2
        val canvasBmp = Bitmap.createBitmap(IMGSZ, IMGSZ, Bitmap.Config.ARGB_8888)
        val c = Canvas(canvasBmp)
        c.drawColor(Color.rgb(114, 114, 114))
        val scaled = Bitmap.createScaledBitmap(src, w, h, true)
        c.drawBitmap(scaled, dx.toFloat(), dy.toFloat(), null)

        val px = IntArray(IMGSZ * IMGSZ)
        canvasBmp.getPixels(px, 0, IMGSZ, 0, 0, IMGSZ, IMGSZ)
        // Recycled once its pixels are copied, since only `px` is used afterwards.
        canvasBmp.recycle()
        val plane = IMGSZ * IMGSZ
        // Holds three consecutive planes, R then G then B, matching the [1,3,640,640] tensor
        // shape.
        val buf = FloatBuffer.allocate(3 * plane)
        val arr = buf.array()   // writes to the backing array land directly in the buffer
        for (i in px.indices) {
            val p = px[i]
            // Channels are pulled from packed ARGB ints; alpha is ignored.
            arr[i] = ((p shr 16) and 0xFF) / 255f
            arr[plane + i] = ((p shr 8) and 0xFF) / 255f
            arr[2 * plane + i] = (p and 0xFF) / 255f
        }
        return Triple(buf, scale, Pair(dx, dy))
    }

    /**
     * Intersection over union of two corner boxes; 0 when they do not overlap or the union is not
     * positive.
     */
    private fun iou(a: Box, b: Box): Float {
        val x1 = maxOf(a.x1, b.x1); val y1 = maxOf(a.y1, b.y1)
        val x2 = minOf(a.x2, b.x2); val y2 = minOf(a.y2, b.y2)
        if (x2 <= x1 || y2 <= y1) return 0f
        val inter = (x2 - x1) * (y2 - y1)
        val ua = (a.x2 - a.x1) * (a.y2 - a.y1) + (b.x2 - b.x1) * (b.y2 - b.y1) - inter
        return if (ua > 0f) inter / ua else 0f
    }

    /**
     * Greedy: boxes are visited by descending score, and one is dropped if its IoU with any
     * already kept box exceeds `thr`.
     */
    private fun nms(dets: List<Box>, thr: Float = 0.6f): List<Box> {
        val keep = mutableListOf<Box>()
        for (d in dets.sortedByDescending { it.score }) {
            if (keep.none { iou(it, d) > thr }) keep += d
        }
        return keep
    }

    fun detect(src: Bitmap): Result {
        val s = session ?: error("model not loaded")
        val t0 = System.currentTimeMillis()
        val (buf, scale, padInfo) = letterbox(src)
        val (dx, dy) = padInfo
        val tensor = OnnxTensor.createTensor(env, buf, longArrayOf(1, 3, IMGSZ.toLong(), IMGSZ.toLong()))
        // `use` closes both the input tensor and the run result; the array is pulled out before
        // they close.
        val output = tensor.use { t ->
            s.run(mapOf(s.inputNames.first() to t)).use { out ->
                @Suppress("UNCHECKED_CAST")
                out[0].value as Array<Array<FloatArray>>   // [1, N, 6] or [1, attrs, N]
            }
        }

        val first = output[0]
        val dets = mutableListOf<Box>()
        // A row width of six is read as the end-to-end layout, whose rows need no further
        // suppression.
        if (first.isNotEmpty() && first[0].size == 6) {
            // end-to-end [x1,y1,x2,y2,score,cls]
            for (i in first.indices) {
                val r = first[i]
                val score = r[4]
                // The 0.01 floor drops near-empty rows early; BOX_THRESHOLD is applied later.
                if (score > 0.01f && Math.round(r[5]) == NEO_CLASS) {
                    dets += Box(score, r[0], r[1], r[2], r[3])
                }
            }
        } else {
            // raw [1, 4+nc, N] → confidence at attrs index 4, boxes as center/size, then NMS
            val conf = first[4]
            for (i in conf.indices) if (conf[i] > 0.01f) {
                val cx = first[0][i]; val cy = first[1][i]
                val w = first[2][i]; val h = first[3][i]
                // Converts center and size to corners: cx 100 with w 40 gives x1 80 and x2 120.
                dets += Box(conf[i], cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
            }
        }
        val kept = if (first.isNotEmpty() && first[0].size == 6) dets else nms(dets)
        // Undoes the letterbox by subtracting the padding, dividing by the scale and clamping to
        // the source: y 100 with dy 80 and scale 0.5 gives 40.
        val boxes = kept.map { b ->
            Box(
                b.score,
                ((b.x1 - dx) / scale).coerceIn(0f, src.width.toFloat()),
                ((b.y1 - dy) / scale).coerceIn(0f, src.height.toFloat()),
                ((b.x2 - dx) / scale).coerceIn(0f, src.width.toFloat()),
                ((b.y2 - dy) / scale).coerceIn(0f, src.height.toFloat())
            )
        }
        // Is 0 when nothing was found, so the screen is then negative.
        val maxScore = boxes.maxOfOrNull { it.score } ?: 0f
        // The time covers preprocessing, inference and postprocessing.
        return Result(maxScore, maxScore >= SCREEN_THRESHOLD,
                      boxes.filter { it.score >= BOX_THRESHOLD }, System.currentTimeMillis() - t0)
    }

    fun draw(src: Bitmap, boxes: List<Box>): Bitmap {
        // Draws on a mutable copy, so `src` is left unchanged.
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val c = Canvas(out)
        val p = Paint().apply {
            style = Paint.Style.STROKE; color = Color.rgb(224, 36, 94)
            // The stroke scales with width: 1080 px gives 6, and narrow images use the floor of 3.
            strokeWidth = (out.width / 180f).coerceAtLeast(3f); isAntiAlias = true
        }
        for (b in boxes) c.drawRect(RectF(b.x1, b.y1, b.x2, b.y2), p)
        return out
    }
}
