package com.minotix.app

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.minotix.app.stubs.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * With the Chinese locale, EEEE prints the weekday as the form does; startFormat adds HH:mm,
     * so the date and time texts joined by a space parse as one instant in the default zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy年MM月dd日 EEEE", Locale.CHINESE)
    private val startFormat = SimpleDateFormat("yyyy年MM月dd日 EEEE HH:mm", Locale.CHINESE)

    private fun launchWithPermission(): MainActivity {
        val activity = AppHost.launch()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        return activity
    }

    /** The start that the form shows, in milliseconds. */
    private fun shownStart(activity: MainActivity): Long =
        AppHost.screen(activity).let { startFormat.parse("${it.tvDate.text} ${it.tvTime.text}")!!.time }

    /**
     * %tR is 24-hour HH:mm in the default zone, so 23:58 plus 5 minutes gives 00:03, the text
     * tvEndTime shows.
     */
    private fun plusMinutes(ms: Long, minutes: Int) = String.format("%tR", ms + minutes * 60_000L)

    private fun pickTime(view: View, hour: Int, minute: Int) {
        view.performClick()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the confirm click posted to the main thread, so the form's texts are updated
        // before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `the form opens with the next quarter hour, an end 5 minutes later and the switch on`() {
        val before = System.currentTimeMillis()
        val activity = AppHost.launch()
        val screen = AppHost.screen(activity)
        val start = shownStart(activity)
        assertEquals("记忆助手 v1.2.3", screen.tvAppTitle.text.toString())
        // The next quarter hour is at most 15 minutes away. 16 leaves room for the clock crossing
        // a quarter between reading before and launching: before at 10:14:59.9 and a launch at
        // 10:15:00.1 shows 10:30.
        assertTrue(start > before && start <= before + 16 * 60_000)
        // takeLast(2) is the minute part of the HH:mm text, so it must be 00, 15, 30 or 45.
        assertEquals(0, screen.tvTime.text.takeLast(2).toString().toInt() % 15)
        assertEquals(plusMinutes(start, 5), screen.tvEndTime.text.toString())
        assertTrue(screen.switchEbbinghaus.isChecked)
        assertEquals(View.GONE, screen.tvResult.visibility)
    }

    @Test
    fun `picking a date shows it`() {
        val activity = AppHost.launch()
        val screen = AppHost.screen(activity)
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 40) }
        screen.tvDate.performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(dateFormat.format(day.time), screen.tvDate.text.toString())
        assertEquals(plusMinutes(shownStart(activity), 5), screen.tvEndTime.text.toString())
    }

    @Test
    fun `picking a start time moves the end with it`() {
        val activity = AppHost.launch()
        val screen = AppHost.screen(activity)
        pickTime(screen.tvTime, 23, 58)
        assertEquals("23:58", screen.tvTime.text.toString())
        // The end follows the start by 5 minutes and wraps past midnight to 00:03.
        assertEquals("00:03", screen.tvEndTime.text.toString())
    }

    @Test
    fun `an end time not after the start is reset with a toast, a later one is kept`() {
        val activity = launchWithPermission()
        val screen = AppHost.screen(activity)
        pickTime(screen.tvTime, 10, 0)
        // An end equal to the start does not count as after it, so it is set back to start plus 5
        // with a toast.
        pickTime(screen.tvEndTime, 10, 0)
        assertEquals("结束时间需晚于开始时间，已自动调整为开始后 5 分钟", ShadowToast.getTextOfLatestToast())
        assertEquals("10:05", screen.tvEndTime.text.toString())
        // Clears the recorded toasts, so the null check below proves the 11:30 pick showed none.
        ShadowToast.reset()
        pickTime(screen.tvEndTime, 11, 30)
        assertEquals("11:30", screen.tvEndTime.text.toString())
        assertEquals(null, ShadowToast.getLatestToast())

        // an end earlier in the day than the start is on the next day, a later one on the start's day
        pickTime(screen.tvTime, 22, 0)
        pickTime(screen.tvEndTime, 0, 30)
        assertEquals("00:30", screen.tvEndTime.text.toString())
        assertEquals(null, ShadowToast.getLatestToast())
        // Picking 23:58 first moves the end to 00:03; the 23:59 pick is later in the day than the
        // start, so it stays on the start's day.
        pickTime(screen.tvTime, 23, 58)
        pickTime(screen.tvEndTime, 23, 59)
        screen.switchEbbinghaus.isChecked = false
        screen.etTitle.setText("背单词")
        AppHost.tapCreate(activity)
        val event = rows(activity.contentResolver, CalendarContract.Events.CONTENT_URI).single()
        // With the switch off one event is written, and its 60_000 ms span shows 23:59 was put on
        // the same day as 23:58, not a day later.
        assertEquals(60_000L, event.getAsLong("dtend") - event.getAsLong("dtstart"))
    }

    @Test
    fun `without permission the calendar permissions are asked for, and the answers are told`() {
        val activity = AppHost.launch()
        val screen = AppHost.screen(activity)
        screen.etTitle.setText("背单词")
        AppHost.tapCreate(activity)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), request.requestedPermissions.toList())
        assertEquals(0, rows(activity.contentResolver, CalendarContract.Events.CONTENT_URI).size)

        fun answer(result: Int): TextView {
            // Every requested permission gets the same answer, so each branch is taken with both
            // permissions agreeing.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { result })
            // Advances the main looper's clock by two seconds, so work posted with a delay has run
            // before the snackbar text is looked up.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
            return activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!
        }
        assertEquals("权限已获取，请重新点击创建", answer(PackageManager.PERMISSION_GRANTED).text.toString())
        assertEquals("需要日历权限才能写入系统日历，请在系统设置中手动授予", answer(PackageManager.PERMISSION_DENIED).text.toString())
        // The denial snackbar's action starts the system settings page for this app's package.
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.minotix.app"), settings.data)
    }

    @Test
    fun `a blank title is refused and nothing is written`() {
        val activity = launchWithPermission()
        val screen = AppHost.screen(activity)
        // A title of only spaces counts as blank: it is refused with an error on the field, and
        // the button stays enabled for another try.
        screen.etTitle.setText("   ")
        AppHost.tapCreate(activity)
        assertEquals("请输入日程标题", screen.etTitle.error)
        assertTrue(screen.btnCreate.isEnabled)
        assertEquals(0, rows(activity.contentResolver, CalendarContract.Events.CONTENT_URI).size)
    }

    @Test
    fun `creating with Ebbinghaus writes the event and eight reviews with reminders in the app's calendar`() {
        val activity = launchWithPermission()
        val screen = AppHost.screen(activity)
        val cr = activity.contentResolver
        screen.etTitle.setText("背单词")
        screen.etDescription.setText("Unit 3")
        val start = shownStart(activity)
        AppHost.tapCreate(activity)

        assertTrue(screen.tvResult.text.contains("成功创建 9 个日程"))
        val events = rows(cr, CalendarContract.Events.CONTENT_URI)
        // Each review is the start plus its interval in days, added with DAY_OF_YEAR so the local
        // time of day is kept.
        val reviews = CalendarSyncHelper.EBBINGHAUS_INTERVALS.map { days ->
            Calendar.getInstance().apply { timeInMillis = start; add(Calendar.DAY_OF_YEAR, days.toInt()) }
        }
        // Events come back in _id order: the event itself, then one per interval, so eight reviews
        // make the nine events in the result text.
        assertEquals(listOf(start) + reviews.map { it.timeInMillis }, events.map { it.getAsLong("dtstart") })
        assertEquals(start + 5 * 60_000L, events[0].getAsLong("dtend"))
        assertEquals("背单词", events[0].getAsString("title"))
        // Reviews take the event_title_prefix string, the title and the review number in
        // full-width brackets; the first event keeps the bare title.
        assertEquals((1..8).map { "${activity.getString(R.string.event_title_prefix)}背单词（复习$it）" },
            events.drop(1).map { it.getAsString("title") })
        val plan = events[0].getAsString("description")
        assertTrue(plan.startsWith("Unit 3\n\n"))
        // The plan line for review i+1 gives its Calendar's year, two-digit month and day, then
        // its interval; %<t reuses that same Calendar for each date part.
        reviews.forEachIndexed { i, day ->
            assertTrue(plan.contains(String.format("复习%d：%tY年%<tm月%<td日（+%d天）", i + 1, day, CalendarSyncHelper.EBBINGHAUS_INTERVALS[i])))
        }
        val reminders = rows(cr, CalendarContract.Reminders.CONTENT_URI)
        // One reminder per event, in the same order as the events, so every review also alerts.
        assertEquals(events.map { it.getAsLong("_id") }, reminders.map { it.getAsLong("event_id") })
        assertTrue(reminders.all { it.getAsInteger("minutes") == 15 && it.getAsInteger("method") == CalendarContract.Reminders.METHOD_ALERT })
        // A success clears the title but leaves the switch as it was.
        assertEquals("", screen.etTitle.text.toString())
        assertTrue(screen.switchEbbinghaus.isChecked)

        // the second create finds the calendar that the first one made
        screen.etTitle.setText("背单词")
        AppHost.tapCreate(activity)
        val calendars = rows(cr, CalendarContract.Calendars.CONTENT_URI)
        // Still one calendar row, so the second create reused the calendar the first one made.
        assertEquals(listOf("记忆助手"), calendars.map { it.getAsString("account_name") })
        assertEquals(List(18) { calendars[0].getAsLong("_id") }, rows(cr, CalendarContract.Events.CONTENT_URI).map { it.getAsLong("calendar_id") })
    }

    @Test
    fun `creating with the switch off writes one event with its reminder`() {
        val activity = launchWithPermission()
        val screen = AppHost.screen(activity)
        screen.etTitle.setText("开会")
        screen.etDescription.setText("三楼")
        screen.switchEbbinghaus.isChecked = false
        AppHost.tapCreate(activity)
        assertTrue(screen.tvResult.text.contains("成功创建 1 个日程"))
        val events = rows(activity.contentResolver, CalendarContract.Events.CONTENT_URI)
        assertEquals(listOf("开会" to "三楼"), events.map { it.getAsString("title") to it.getAsString("description") })
        assertEquals(1, rows(activity.contentResolver, CalendarContract.Reminders.CONTENT_URI).size)
    }

    @Test
    fun `a calendar that takes nothing shows the reason, the calendar used and the tips`() {
        Robolectric.setupContentProvider(RefusingCalendarProvider::class.java, CalendarContract.AUTHORITY)
            .refusedTables += "events"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_CALENDAR)
        val screen = AppHost.screen(activity)
        screen.etTitle.setText("背单词")
        AppHost.tapCreate(activity)
        val text = screen.tvResult.text.toString()
        assertTrue(text, text.startsWith("❌ ${activity.getString(R.string.fail_msg)}\n原因：系统拒绝写入日历事件"))
        // The test added no calendar, so the one reported is the app's own, with account type
        // LOCAL and access 700.
        assertTrue(text, text.contains("\n使用日历：记忆助手（LOCAL，权限=700）\n\n💡 提示"))
        assertTrue(screen.btnCreate.isEnabled)
        assertFalse(screen.etTitle.text.isNullOrEmpty())
    }
}
