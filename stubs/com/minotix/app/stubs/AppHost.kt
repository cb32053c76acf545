// Stand-in for the phone: the start, a Robolectric runner that opens the app (see the README).
package com.minotix.app.stubs

import android.Manifest
import android.os.Looper
import android.provider.CalendarContract
import android.view.ViewGroup
import com.minotix.app.MainActivity
import com.minotix.app.databinding.ActivityMainBinding
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, standing in for the phone: Robolectric opens the launcher activity MainActivity with
 * CalendarProviderStub registered for com.android.calendar, and this prints what the screen shows.
 * With -Dtitle=..., it then grants the calendar permissions, types the title, taps the create
 * button (with -Debbinghaus=false the switch is turned off first) and prints the result and the
 * events and reminders that the calendar stand-in then holds.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        val activity = launch()
        val screen = screen(activity)
        for (view in listOf(screen.tvAppTitle, screen.tvDate, screen.tvTime, screen.tvEndTime)) println(view.text)
        val title = System.getProperty("title") ?: return
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        screen.etTitle.setText(title)
        screen.switchEbbinghaus.isChecked = System.getProperty("ebbinghaus") != "false"
        tapCreate(activity)
        println(screen.tvResult.text)
        val cr = activity.contentResolver
        cr.query(CalendarContract.Events.CONTENT_URI, arrayOf("_id", "calendar_id", "title", "dtstart"), null, null, null)!!.use {
            while (it.moveToNext()) println("event ${it.getLong(0)} calendar ${it.getLong(1)}: ${it.getString(2)} @ ${java.util.Date(it.getLong(3))}")
        }
        cr.query(CalendarContract.Reminders.CONTENT_URI, arrayOf("event_id", "minutes", "method"), null, null, null)!!.use {
            while (it.moveToNext()) println("reminder of event ${it.getLong(0)}: ${it.getInt(1)} min, method ${it.getInt(2)}")
        }
    }

    companion object {
        /** Registers the calendar stand-in and opens MainActivity. */
        fun launch(): MainActivity {
            Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /** The views of the activity's screen, bound again. */
        fun screen(activity: MainActivity): ActivityMainBinding =
            ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

        /** Taps the create button and waits until the worker thread has reported back. */
        fun tapCreate(activity: MainActivity) {
            val button = screen(activity).btnCreate
            button.performClick()
            var waited = 0
            while (!button.isEnabled && waited++ < 500) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}
