// Stand-in for the phone's calendar provider, on SQLite (see the README).
package com.minotix.app.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract

/**
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * does not have. It keeps Calendars, Events and Reminders in an in-memory SQLite database, takes
 * the inserts that CalendarSyncHelper makes and answers queries with the caller's projection,
 * selection and arguments. As on a phone, a value for a column that the table lacks is refused, and
 * only a sync adapter (caller_is_syncadapter=true on the URI) may add a calendar.
 */
open class CalendarProviderStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, " +
                "account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, " +
                "calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, " +
                "title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, " +
                "allDay INTEGER, hasAlarm INTEGER, eventStatus INTEGER, accessLevel INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, " +
                "minutes INTEGER, method INTEGER)"
        )
        return true
    }

    /** The table is the URI's first path segment: calendars, events or reminders. */
    private fun table(uri: Uri): String = uri.pathSegments.firstOrNull()
        ?.takeIf { it in setOf("calendars", "events", "reminders") }
        ?: throw IllegalArgumentException("Unknown URI $uri")

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val table = table(uri)
        if (table == "calendars" && uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER) != "true")
            throw IllegalArgumentException("Only sync adapters may add calendars")
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values))
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor = db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    /**
     * Null for every URI in this stub, whereas the phone's calendar provider answers a MIME type
     * for its content URIs.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Updates throw here; the phone's calendar provider applies them and returns the number of
     * rows changed.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("not used by the app")

    /**
     * Deletes also throw here, while the real provider removes the matching rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("not used by the app")
}
