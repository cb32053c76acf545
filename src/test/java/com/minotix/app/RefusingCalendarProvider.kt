package com.minotix.app

import android.content.ContentResolver
import android.content.ContentValues
import android.database.DatabaseUtils
import android.net.Uri
import android.provider.CalendarContract
import com.minotix.app.stubs.CalendarProviderStub

/** The calendar stand-in, refusing (answering null to) the inserts that a test names. */
class RefusingCalendarProvider : CalendarProviderStub() {
    val refusedTables = mutableSetOf<String>()
    val refusedCalendarIds = mutableSetOf<Long>()
    val refusedColumns = mutableSetOf<String>()

    /**
     * Rows without calendar_id give null here, which no refused id equals, so calendars and
     * reminders are refused only by table or column.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        if (uri.pathSegments[0] in refusedTables || values!!.keySet().any { it in refusedColumns } ||
            values.getAsLong(CalendarContract.Events.CALENDAR_ID) in refusedCalendarIds) null
        else super.insert(uri, values)
}

/** Every row of a table of the calendar, all columns. */
fun rows(cr: ContentResolver, uri: Uri): List<ContentValues> =
    cr.query(uri, null, null, null, "_id")!!.use { c ->
        List(c.count) { c.moveToNext(); ContentValues().also { DatabaseUtils.cursorRowToContentValues(c, it) } }
    }

/** Adds a calendar row, as its account's sync adapter does, and answers its id. */
fun addCalendar(cr: ContentResolver, accountName: String, displayName: String, accessLevel: Int, visible: Int): Long =
    cr.insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(), ContentValues().apply {
        // Only name, display name, access level and visibility are set; account type and the other
        // columns stay null.
        put(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
        put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName)
        put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel)
        put(CalendarContract.Calendars.VISIBLE, visible)
    })!!.lastPathSegment!!.toLong()
