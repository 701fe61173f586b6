// Stand-in for the system's contacts provider (content://com.android.contacts), which Robolectric
// lacks. It answers the two queries the app makes: phone_lookup/<number> (name and photo of a
// number) and data/phones (every contact's name, number and photo). Contacts are added by an
// insert into data/phones with display_name, data1 (the number) and photo_uri.
package com.gartetor.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Keeps contacts in one in-memory SQLite table; insert stores data1 with only digits and plus
 * signs as normalized_number, which lookups match.
 */
class ContactsProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, photo_uri TEXT, " +
            "normalized_number TEXT)")
        return true
    }

    private fun normalize(number: String) = number.replace(Regex("[^+\\d]"), "")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        when (uri.pathSegments.firstOrNull()) {
            // Numbers match on their digits, so "(555) 010-0" finds "5550100".
            "phone_lookup" -> db.query("phones", projection, "normalized_number = ?",
                arrayOf(normalize(uri.lastPathSegment ?: "")), null, null, null)
            else -> db.query("phones", projection, selection, selectionArgs, null, null, sortOrder ?: "display_name")
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values).apply { put("normalized_number", normalize(getAsString("data1") ?: "")) }
        return Uri.withAppendedPath(uri, db.insert("phones", null, v).toString())
    }

    /**
     * Update and delete are no-ops that return 0 here, unlike the system provider.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}
