package com.jalnoto.smartstorage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The files the PC has taken: one row per document id, with its tree, size, mtime, hash, the PC's
 * answer, and whether the phone's copy has been freed.
 */
class SyncDb(ctx: Context) : SQLiteOpenHelper(ctx, "sync.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE synced (doc TEXT PRIMARY KEY, tree TEXT NOT NULL, size INTEGER NOT NULL, " +
            "mtime INTEGER NOT NULL, sha TEXT NOT NULL, status TEXT, freed INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** A changed size or mtime means a changed file, which is sent again. */
    fun isSynced(docId: String, size: Long, mtime: Long): Boolean =
        readableDatabase.rawQuery("SELECT 1 FROM synced WHERE doc = ? AND size = ? AND mtime = ?",
            arrayOf(docId, size.toString(), mtime.toString())).use { it.moveToFirst() }

    fun mark(root: String, docId: String, size: Long, mtime: Long, sha: String, serverStatus: String) {
        val row = ContentValues().apply {
            put("doc", docId); put("tree", root); put("size", size); put("mtime", mtime)
            put("sha", sha); put("status", serverStatus); put("freed", 0)
        }
        writableDatabase.insertWithOnConflict("synced", null, row, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Count and total bytes of the recorded files. */
    fun stats(): Pair<Int, Long> =
        readableDatabase.rawQuery("SELECT COUNT(*), COALESCE(SUM(size), 0) FROM synced", null)
            .use { it.moveToFirst(); it.getInt(0) to it.getLong(1) }

    /** Files safe on the PC, not freed yet, last modified before [cutoff]. */
    fun safeOlderThan(cutoff: Long): List<Synced> =
        readableDatabase.rawQuery("SELECT tree, doc, size, mtime FROM synced WHERE freed = 0 AND mtime < ?",
            arrayOf(cutoff.toString())).use { c ->
            generateSequence { if (c.moveToNext()) Synced(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3)) else null }
                .toList()
        }

    fun markFreed(doc: String) = writableDatabase.execSQL("UPDATE synced SET freed = 1 WHERE doc = ?", arrayOf(doc))
}
