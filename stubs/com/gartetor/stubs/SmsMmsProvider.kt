// Stand-in for the system's SMS/MMS provider (Telephony: content://sms, content://mms,
// content://mms-sms/threadID), which Robolectric lacks. Rows live in an in-memory SQLite database;
// every address gets one thread id, as on a device. MMS part data is kept in files and opened
// through content://mms/part/<id>.
package com.gartetor.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Routes sms, mms and mms-sms URIs to five in-memory SQLite tables: target maps a path to a table
 * and row filter, where ANDs that filter with the caller's selection, and insert assigns
 * per-address thread ids and keeps part bytes in cache files.
 */
class SmsMmsProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, address TEXT UNIQUE)")
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, " +
            "type INTEGER DEFAULT 1, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1)")
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER DEFAULT 1, " +
            "read INTEGER DEFAULT 0, sub TEXT)")
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)")
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, name TEXT, cl TEXT, _data TEXT, text TEXT)")
        return true
    }

    /** One thread per address; "+1 555-0100" and "+15550100" share it. */
    private fun threadId(address: String): Long {
        val key = address.replace(Regex("[^+\\d]"), "").ifEmpty { address }
        db.rawQuery("SELECT _id FROM threads WHERE address = ?", arrayOf(key)).use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        return db.insert("threads", null, ContentValues().apply { put("address", key) })
    }

    /** Table, and the selection that the URI's path adds, for each URI the app uses. */
    private fun target(uri: Uri): Pair<String, String?> {
        val p = uri.pathSegments
        return when {
            uri.authority == "sms" && p.isEmpty() -> "sms" to null
            // Only sms and sms/<id> are handled; a box path such as sms/inbox fails here, while
            // the system provider filters by it.
            uri.authority == "sms" -> "sms" to "_id = ${p[0].toLong()}"
            p.isEmpty() -> "pdu" to null
            p[0] == "part" && p.size == 2 -> "part" to "_id = ${p[1].toLong()}"
            p.size == 2 && p[1] == "part" -> "part" to "mid = ${p[0].toLong()}"
            p.size == 2 && p[1] == "addr" -> "addr" to "msg_id = ${p[0].toLong()}"
            p.size == 1 -> "pdu" to "_id = ${p[0].toLong()}"
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    private fun where(extra: String?, selection: String?) =
        listOfNotNull(extra, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        if (uri.authority == "mms-sms") {
            return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(threadId(uri.getQueryParameter("recipient") ?: ""))) }
        }
        val (table, extra) = target(uri)
        return db.query(table, projection, where(extra, selection), selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        val p = uri.pathSegments
        val table = when {
            uri.authority == "sms" -> "sms".also {
                // Unlike the system provider, insert leaves date unset when the caller gives none.
                if (!v.containsKey("thread_id")) v.put("thread_id", threadId(v.getAsString("address") ?: ""))
            }
            p.size == 2 && p[1] == "part" -> "part".also {
                v.put("mid", p[0].toLong())
                // Stand-in for the provider's own file: the bytes come in as "data".
                v.getAsByteArray("data")?.let { bytes ->
                    val file = File.createTempFile("part", null, context!!.cacheDir).apply { writeBytes(bytes) }
                    v.remove("data")
                    v.put("_data", file.path)
                }
            }
            p.size == 2 && p[1] == "addr" -> "addr".also { v.put("msg_id", p[0].toLong()) }
            else -> "pdu"
        }
        return ContentUris.withAppendedId(uri, db.insert(table, null, v))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, extra) = target(uri)
        return db.update(table, values, where(extra, selection), selectionArgs)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, extra) = target(uri)
        return db.delete(table, where(extra, selection), selectionArgs)
    }

    /** A part's file, with its length, so that the stream's available() tells its size. */
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        val (table, extra) = target(uri)
        val file = db.query(table, arrayOf("_data"), extra, null, null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }?.let { File(it) } ?: return null
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    /**
     * Always null here; the system provider returns MIME types.
     */
    override fun getType(uri: Uri): String? = null
}
