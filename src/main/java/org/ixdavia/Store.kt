/*
 * Saves scan records in a local SQLite table and reads them back as Scan objects. add inserts or
 * replaces a row by id, markSynced sets its flag, and pending, recent and pendingCount read the
 * table. pending and recent share one private query that sorts newest first and caps the row
 * count. Booleans are stored as 0/1 integers, and a missing coordinate or score is stored as SQL
 * NULL. newId makes random hex ids for new records.
 */
package org.ixdavia

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * On-device local store of recorded scans. [pending] lists rows not yet synced;
 * synced rows are kept and returned by [recent].
 */
class Store(ctx: Context) : SQLiteOpenHelper(ctx, "neoscan.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE scans (
                 id TEXT PRIMARY KEY, ts INTEGER NOT NULL, place TEXT, lat REAL, lng REAL,
                 variety TEXT, photo TEXT NOT NULL, score REAL, boxes_json TEXT,
                 suspected INTEGER NOT NULL, mode TEXT NOT NULL,
                 synced INTEGER NOT NULL DEFAULT 0)"""
        )
        // This index matches the lookups below, which filter on synced and sort by ts.
        db.execSQL("CREATE INDEX scans_sync ON scans(synced, ts)")
    }

    override fun onUpgrade(db: SQLiteDatabase, o: Int, n: Int) {}

    fun add(s: Scan) {
        val cv = ContentValues().apply {
            put("id", s.id); put("ts", s.ts); put("place", s.place)
            if (s.lat != null) put("lat", s.lat) else putNull("lat")
            if (s.lng != null) put("lng", s.lng) else putNull("lng")
            put("variety", s.variety); put("photo", s.photo)
            if (s.score != null) put("score", s.score) else putNull("score")
            put("boxes_json", s.boxesJson); put("suspected", if (s.suspected) 1 else 0)
            put("mode", s.mode); put("synced", if (s.synced) 1 else 0)
        }
        // Because of CONFLICT_REPLACE, adding a Scan whose id already exists overwrites the whole
        // row, synced flag included. Re-adding it with synced=false puts it back in pending.
        writableDatabase.insertWithOnConflict("scans", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun markSynced(id: String) {
        writableDatabase.execSQL("UPDATE scans SET synced=1 WHERE id=?", arrayOf(id))
    }

    /**
     * Only the 200 newest unsynced rows come back. Older ones appear on a later call, once these
     * are marked synced.
     */
    fun pending(): List<Scan> = query("synced=0", 200)
    fun recent(limit: Int = 200): List<Scan> = query(null, limit)
    fun pendingCount(): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM scans WHERE synced=0", null).use {
            // The 0 covers a cursor with no first row.
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    private fun query(where: String?, limit: Int): List<Scan> {
        // For example, where "synced=0" and limit 200 give " WHERE synced=0 ORDER BY ts DESC LIMIT
        // 200". A null where leaves only the ordering and the limit.
        val sel = (if (where != null) " WHERE $where" else "") + " ORDER BY ts DESC LIMIT $limit"
        val out = ArrayList<Scan>()
        readableDatabase.rawQuery("SELECT * FROM scans$sel", null).use { c ->
            while (c.moveToNext()) {
                // A null place or variety is read as "", and a null boxes_json as "[]". photo and
                // mode are NOT NULL columns, so they are read as they are.
                out += Scan(
                    id = c.getString(c.getColumnIndexOrThrow("id")),
                    ts = c.getLong(c.getColumnIndexOrThrow("ts")),
                    place = c.getString(c.getColumnIndexOrThrow("place")) ?: "",
                    lat = c.getColumnIndexOrThrow("lat").let { if (c.isNull(it)) null else c.getDouble(it) },
                    lng = c.getColumnIndexOrThrow("lng").let { if (c.isNull(it)) null else c.getDouble(it) },
                    variety = c.getString(c.getColumnIndexOrThrow("variety")) ?: "",
                    photo = c.getString(c.getColumnIndexOrThrow("photo")),
                    score = c.getColumnIndexOrThrow("score").let { if (c.isNull(it)) null else c.getFloat(it) },
                    boxesJson = c.getString(c.getColumnIndexOrThrow("boxes_json")) ?: "[]",
                    suspected = c.getInt(c.getColumnIndexOrThrow("suspected")) == 1,
                    mode = c.getString(c.getColumnIndexOrThrow("mode")),
                    synced = c.getInt(c.getColumnIndexOrThrow("synced")) == 1,
                )
            }
        }
        return out
    }

    companion object {
        private val rnd = java.security.SecureRandom()
        fun newId(): String {
            val b = ByteArray(8); rnd.nextBytes(b)
            // Each of the 8 bytes becomes two lowercase hex digits, so every id has 16 characters.
            // A negative byte such as -1 is written as "ff".
            return b.joinToString("") { "%02x".format(it) }
        }
    }
}
