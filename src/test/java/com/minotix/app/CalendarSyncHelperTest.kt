/*
 * Drives CalendarSyncHelper's fallbacks against RefusingCalendarProvider. Each test adds calendars
 * with addCalendar and turns on a refusal. It then checks which calendar the helper picks, where
 * an event lands, or what error it reports. Refusals are cleared before every addCalendar: that
 * call also inserts into the calendars table, and its !! fails when the insert is refused.
 */
package com.minotix.app

import android.provider.CalendarContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalendarSyncHelperTest {

    private val context = RuntimeEnvironment.getApplication()
    private val cr = context.contentResolver
    private val provider = Robolectric.setupContentProvider(RefusingCalendarProvider::class.java, CalendarContract.AUTHORITY)

    @Test
    fun `when its own calendar can't be created, a visible writable calendar is taken, else any writable one`() {
        addCalendar(cr, "a", "隐藏", 700, 0)
        addCalendar(cr, "b", "只读", 200, 1)
        // With calendars refused, the helper cannot make its own and must pick one of these: the
        // hidden one at access 700 beats the visible one at 200, which is only readable.
        provider.refusedTables += "calendars"
        assertEquals("隐藏", CalendarSyncHelper.getOrCreateCalendar(context).displayName)

        provider.refusedTables.clear()
        addCalendar(cr, "c", "可见", 500, 1)
        provider.refusedTables += "calendars"
        // A visible calendar at 500 now wins over the hidden one at 700, so visibility ranks above
        // a higher access level.
        assertEquals("可见", CalendarSyncHelper.getOrCreateCalendar(context).displayName)
        assertNull(CalendarSyncHelper.lastError)
    }

    @Test
    fun `with no writable calendar the sync fails with the list of calendars`() {
        provider.refusedTables += "calendars"
        try {
            CalendarSyncHelper.getOrCreateCalendar(context)
            fail()
        } catch (e: CalendarSyncHelper.CalendarSyncException) {
            assertTrue(e.message!!.endsWith("系统日历中没有任何日历账户"))
        }

        provider.refusedTables.clear()
        addCalendar(cr, "b", "只读", 200, 1)
        provider.refusedTables += "calendars"
        try {
            CalendarSyncHelper.createWithEbbinghaus(context, "背单词", "", 0L)
            fail()
        } catch (e: CalendarSyncHelper.CalendarSyncException) {
            // The message lists each calendar found with its access level; addCalendar set no
            // account type for this one.
            assertEquals("未找到可写入的日历。检测到 1 个日历：\n  · 只读（未知账户）权限=200", CalendarSyncHelper.lastError)
        }
    }

    @Test
    fun `an event that the full fields fail for is written with the minimal ones`() {
        val calendarId = addCalendar(cr, "记忆助手", "记忆助手", 700, 1)
        provider.refusedColumns += CalendarContract.Events.HAS_ALARM
        val id = CalendarSyncHelper.createEvent(cr, calendarId, "背单词", "", 60_000L, 5)
        val event = rows(cr, CalendarContract.Events.CONTENT_URI).single()
        assertEquals(id, event.getAsLong("_id"))
        // 60_000 plus 5 minutes is 360_000, so the last argument is the length in minutes; the
        // reminder is still added even though the event was stored without hasAlarm.
        assertEquals(360_000L, event.getAsLong("dtend"))
        assertNull(event.getAsInteger("hasAlarm"))
        assertEquals(listOf(id), rows(cr, CalendarContract.Reminders.CONTENT_URI).map { it.getAsLong("event_id") })
    }

    @Test
    fun `a calendar that refuses an event is passed over for another writable one, then for a new local one`() {
        val own = addCalendar(cr, "记忆助手", "记忆助手", 700, 1)
        val other = addCalendar(cr, "b", "其他", 500, 1)
        provider.refusedCalendarIds += own
        // Its own calendar refuses the event, so the other writable calendar takes it.
        assertEquals(1, CalendarSyncHelper.createWithEbbinghaus(context, "背单词", "", 0L, enableEbbinghaus = false))
        assertEquals("已降级写入日历：$other", CalendarSyncHelper.getLastCalendarInfo())

        provider.refusedCalendarIds += other
        assertEquals(1, CalendarSyncHelper.createWithEbbinghaus(context, "背单词", "", 0L, enableEbbinghaus = false))
        // With both calendars refused, the helper adds a new calendar, the one with the highest
        // _id, and writes there.
        val created = rows(cr, CalendarContract.Calendars.CONTENT_URI).last().getAsLong("_id")
        assertEquals("已重建本地日历后写入：$created", CalendarSyncHelper.getLastCalendarInfo())
        assertEquals(listOf(other, created), rows(cr, CalendarContract.Events.CONTENT_URI).map { it.getAsLong("calendar_id") })
    }
}
