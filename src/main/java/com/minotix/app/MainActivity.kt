/*
 * Lets the user pick a start date and time, an end time, a title and a description, then writes
 * the entry through CalendarSyncHelper on a worker thread and shows the outcome. Start and end are
 * kept as separate year, month, day, hour and minute fields. Each picker callback updates these
 * fields and then re-renders the matching labels. Changing the start date or time always
 * re-derives the end as start plus five minutes. Creating an event first checks the calendar write
 * permission and a non-blank title; it then disables the button, computes the duration in minutes
 * and posts the worker's result back to the UI thread.
 */
package com.minotix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.minotix.app.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * Start fields use Calendar units: month is zero-based and hour runs 0 to 23. Only
     * initDefaultDateTime and the start date and time pickers write them.
     */
    private var selectedYear  = 0
    private var selectedMonth = 0
    private var selectedDay   = 0
    private var selectedHour  = 0
    private var selectedMinute = 0

    /**
     * End fields use the same units. They can fall on the day after the start.
     */
    private var endYear   = 0
    private var endMonth  = 0
    private var endDay    = 0
    private var endHour   = 0
    private var endMinute = 0

    /**
     * Matched in onRequestPermissionsResult to recognise the reply to requestCalendarPermission.
     */
    private val PERMISSION_REQUEST_CODE = 1001

    /**
     * Serves both as the gap from start to end and as the fallback duration in onCreateEvent.
     */
    private val DEFAULT_END_OFFSET_MINUTES = 5

    /**
     * Shows year, month, day and weekday name in Chinese; times use the 24-hour HH:mm form. Both
     * formatters are used only from main-thread callbacks.
     */
    private val dateFormat = SimpleDateFormat("yyyy年MM月dd日 EEEE", Locale.CHINESE)
    private val timeFormat = SimpleDateFormat("HH:mm",             Locale.CHINESE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 在标题显示版本号
        binding.tvAppTitle.text = getString(R.string.app_name) + " v" + BuildConfig.VERSION_NAME

        // Must run after binding is assigned, because it writes the date, time and end-time
        // labels.
        initDefaultDateTime()

        binding.tvDate.setOnClickListener    { showDatePicker() }
        binding.tvTime.setOnClickListener    { showTimePicker() }
        binding.tvEndTime.setOnClickListener { showEndTimePicker() }
        binding.btnCreate.setOnClickListener { onCreateEvent() }
    }

    private fun initDefaultDateTime() {
        val now = Calendar.getInstance()
        selectedYear   = now.get(Calendar.YEAR)
        selectedMonth  = now.get(Calendar.MONTH)
        selectedDay    = now.get(Calendar.DAY_OF_MONTH)

        // Rounds up to the next quarter hour, strictly later than now: 10:07 gives 15, and 10:15
        // gives 30.
        val raw  = now.get(Calendar.MINUTE)
        val next = ((raw / 15) + 1) * 15
        selectedHour   = now.get(Calendar.HOUR_OF_DAY)
        selectedMinute = next
        // 10:50 gives 60, which becomes 11:00.
        if (selectedMinute >= 60) {
            selectedHour   += 1
            selectedMinute  = 0
            if (selectedHour >= 24) {
                selectedHour = 0
                // Reached only when rounding passes midnight, so 23:50 becomes 00:00 tomorrow. A
                // fresh calendar plus one day carries month and year ends correctly.
                val tomorrow = Calendar.getInstance().also { it.add(Calendar.DAY_OF_YEAR, 1) }
                selectedYear  = tomorrow.get(Calendar.YEAR)
                selectedMonth = tomorrow.get(Calendar.MONTH)
                selectedDay   = tomorrow.get(Calendar.DAY_OF_MONTH)
            }
        }
        updateDateDisplay()
        updateTimeDisplay()

        // 初始化结束时间为开始时间 + 5 分钟
        syncEndTimeFromStart(DEFAULT_END_OFFSET_MINUTES)
        updateEndTimeDisplay()
    }

    /**
     * Builds the start instant with seconds and milliseconds zeroed, then adds the offset and lets
     * Calendar carry the overflow. For example, 23:58 plus 5 gives 00:03 on the next day, and 31
     * December rolls into January.
     */
    private fun syncEndTimeFromStart(offsetMinutes: Int) {
        val start = Calendar.getInstance()
        start.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0)
        start.set(Calendar.MILLISECOND, 0)
        start.add(Calendar.MINUTE, offsetMinutes)

        endYear   = start.get(Calendar.YEAR)
        endMonth  = start.get(Calendar.MONTH)
        endDay    = start.get(Calendar.DAY_OF_MONTH)
        endHour   = start.get(Calendar.HOUR_OF_DAY)
        endMinute = start.get(Calendar.MINUTE)
    }

    private fun updateDateDisplay() {
        val cal = Calendar.getInstance()
        // Only the date is set, and the remaining fields keep the current clock values. The label
        // shows only the date, so those fields do not change the output.
        cal.set(selectedYear, selectedMonth, selectedDay)
        binding.tvDate.text = dateFormat.format(Date(cal.timeInMillis))
    }

    private fun updateTimeDisplay() {
        val cal = Calendar.getInstance()
        cal.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute)
        binding.tvTime.text = timeFormat.format(Date(cal.timeInMillis))
    }

    private fun updateEndTimeDisplay() {
        val cal = Calendar.getInstance()
        cal.set(endYear, endMonth, endDay, endHour, endMinute)
        binding.tvEndTime.text = timeFormat.format(Date(cal.timeInMillis))
    }

    /**
     * Epoch milliseconds in the device time zone with seconds and milliseconds zeroed. This lets
     * start and end compare at whole-minute resolution.
     */
    private fun getSelectedTimeMs(): Long {
        val cal = Calendar.getInstance()
        cal.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    private fun getEndTimeMs(): Long {
        val cal = Calendar.getInstance()
        cal.set(endYear, endMonth, endDay, endHour, endMinute, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * Opens at the current selection. The callback's month is zero-based, matching Calendar.
     */
    private fun showDatePicker() {
        val dlg = DatePickerDialog(
            this,
            { _, year, month, day ->
                selectedYear  = year
                selectedMonth = month
                selectedDay   = day
                updateDateDisplay()
                // 日期变化后，保持结束时间为开始时间 + 5 分钟
                syncEndTimeFromStart(DEFAULT_END_OFFSET_MINUTES)
                updateEndTimeDisplay()
            },
            selectedYear, selectedMonth, selectedDay
        )
        // The lower bound is 24 hours before now, not midnight of today.
        dlg.datePicker.minDate = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        dlg.show()
    }

    /**
     * Uses 24-hour mode, preset to the current start time.
     */
    private fun showTimePicker() {
        TimePickerDialog(
            this,
            { _, hour, minute ->
                selectedHour   = hour
                selectedMinute = minute
                updateTimeDisplay()
                // 开始时间变化后，保持结束时间为开始时间 + 5 分钟
                syncEndTimeFromStart(DEFAULT_END_OFFSET_MINUTES)
                updateEndTimeDisplay()
            },
            selectedHour, selectedMinute, true
        ).show()
    }

    /**
     * Preset to the current end time. The chosen time is placed relative to the start and then
     * checked against it.
     */
    private fun showEndTimePicker() {
        TimePickerDialog(
            this,
            { _, hour, minute ->
                // The end takes the start's date, or the next day when its time is earlier in the day.
                val end = Calendar.getInstance()
                end.set(selectedYear, selectedMonth, selectedDay, hour, minute)
                // Compares minutes of the day. With a start of 22:00, picking 01:30 gives 90 <
                // 1320, so the end moves to the next day. Picking exactly 22:00 stays on the same
                // day.
                if (hour * 60 + minute < selectedHour * 60 + selectedMinute) end.add(Calendar.DAY_OF_YEAR, 1)
                endYear   = end.get(Calendar.YEAR)
                endMonth  = end.get(Calendar.MONTH)
                endDay    = end.get(Calendar.DAY_OF_MONTH)
                // Hour and minute come straight from the picker; only the date parts come from the
                // adjusted calendar.
                endHour   = hour
                endMinute = minute
                val endMs   = getEndTimeMs()
                val startMs = getSelectedTimeMs()
                // Under the rule above, this normally happens only when the picked time equals the
                // start. The end is then reset to start plus five minutes and the user is told.
                if (endMs <= startMs) {
                    // 结束时间早于或等于开始时间，自动调整为开始时间 + 5 分钟
                    Toast.makeText(this, "结束时间需晚于开始时间，已自动调整为开始后 5 分钟", Toast.LENGTH_SHORT).show()
                    syncEndTimeFromStart(DEFAULT_END_OFFSET_MINUTES)
                }
                updateEndTimeDisplay()
            },
            endHour, endMinute, true
        ).show()
    }

    private fun onCreateEvent() {
        // When the permission is missing, the tap only triggers the request and returns. The user
        // must tap again after granting it.
        if (!checkCalendarPermission()) {
            requestCalendarPermission()
            return
        }

        // A null editor text becomes an empty string before the blank check.
        val title       = binding.etTitle.text?.toString()?.trim() ?: ""
        val description = binding.etDescription.text?.toString()?.trim() ?: ""
        val useEbbinghaus = binding.switchEbbinghaus.isChecked

        if (title.isBlank()) {
            binding.etTitle.error = "请输入日程标题"
            binding.etTitle.requestFocus()
            return
        }

        // Stays disabled until the worker posts back. Both the result path and the exception path
        // re-enable it and restore its label, so a second tap cannot start a parallel write.
        binding.btnCreate.isEnabled = false
        binding.btnCreate.text      = "正在同步..."
        hideResult()

        val startMs        = getSelectedTimeMs()
        val endMs          = getEndTimeMs()
        // Whole minutes between start and end; for example, 10:15 to 11:00 gives 45. A zero or
        // negative result falls back to five minutes.
        val durationMinutes = ((endMs - startMs) / 60000L).toInt().let {
            if (it > 0) it else DEFAULT_END_OFFSET_MINUTES
        }

        // The calendar write runs off the main thread. Every view change goes through
        // runOnUiThread.
        Thread {
            try {
                val count = CalendarSyncHelper.createWithEbbinghaus(
                    context         = this,
                    title           = title,
                    description     = description,
                    startTimeMs     = startMs,
                    durationMinutes = durationMinutes,
                    enableEbbinghaus = useEbbinghaus
                )

                runOnUiThread {
                    binding.btnCreate.isEnabled = true
                    binding.btnCreate.text      = getString(R.string.create_btn)

                    // A positive count counts as success. The form is then reset, and
                    // initDefaultDateTime recomputes the start from the current clock, not the
                    // previous selection.
                    if (count > 0) {
                        showSuccess("✅ 成功创建 $count 个日程并同步到系统日历")
                        binding.etTitle.text?.clear()
                        binding.etTitle.error = null
                        binding.etDescription.text?.clear()
                        binding.switchEbbinghaus.isChecked = true
                        initDefaultDateTime()
                    } else {
                        // The failure reason and calendar info lines are appended only when the
                        // helper returns non-null values.
                        val errorDetail = CalendarSyncHelper.lastError?.let { "\n原因：$it" } ?: ""
                        val calInfo = CalendarSyncHelper.getLastCalendarInfo()?.let { "\n$it" } ?: ""
                        showError(
                            "❌ ${getString(R.string.fail_msg)}$errorDetail$calInfo\n\n" +
                            "💡 提示：已授予权限但仍被拒绝，常见于系统日历 App 限制了第三方写入。\n" +
                            "请尝试：\n" +
                            "1. 打开系统「日历」App → 确认有可用的日历账户（非只读）\n" +
                            "2. 设置 → 应用 → 日历 → 存储/权限 → 允许修改系统设置\n" +
                            "3. 如果使用华为/小米等手机，尝试在日历 App 中登录一个云账户"
                        )
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    binding.btnCreate.isEnabled = true
                    binding.btnCreate.text      = getString(R.string.create_btn)
                    // For CalendarSyncException the exception's own message is preferred. Any
                    // missing text falls back to a fixed unknown-error string.
                    val msg = when (e) {
                        is CalendarSyncHelper.CalendarSyncException -> e.message ?: e.localizedMessage ?: "未知错误"
                        else -> e.localizedMessage ?: "未知错误"
                    }
                    val calInfo = CalendarSyncHelper.getLastCalendarInfo()?.let { "\n$it" } ?: ""
                    showError(
                        "❌ 同步失败：$msg$calInfo\n\n" +
                        "💡 提示：已授予权限但仍被拒绝，常见于系统日历 App 限制了第三方写入。\n" +
                        "请尝试：\n" +
                        "1. 打开系统「日历」App → 确认有可用的日历账户（非只读）\n" +
                        "2. 设置 → 应用 → 日历 → 存储/权限 → 允许修改系统设置\n" +
                        "3. 如果使用华为/小米等手机，尝试在日历 App 中登录一个云账户"
                    )
                }
            }
        }.start()
    }

    /**
     * Only WRITE_CALENDAR decides whether onCreateEvent proceeds.
     */
    private fun checkCalendarPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_CALENDAR
        ) == PackageManager.PERMISSION_GRANTED

    private fun requestCalendarPermission() {
        // Requests both read and write. The answer arrives asynchronously in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
            PERMISSION_REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first entry of grantResults is inspected. Neither branch creates the event;
            // the user has to tap create again.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(binding.root, "权限已获取，请重新点击创建", Snackbar.LENGTH_SHORT).show()
            } else {
                Snackbar.make(binding.root, "需要日历权限才能写入系统日历，请在系统设置中手动授予", Snackbar.LENGTH_LONG)
                    .setAction("去设置") {
                        // Opens this app's system details page, where permissions can be granted
                        // by hand.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.parse("package:$packageName")
                        }
                        startActivity(intent)
                    }.show()
            }
        }
    }

    /**
     * showSuccess and showError share tvResult and differ only in colour. hideResult clears it
     * before each new attempt.
     */
    private fun showSuccess(msg: String) {
        binding.tvResult.text = msg
        binding.tvResult.setTextColor(ContextCompat.getColor(this, R.color.success))
        binding.tvResult.visibility = View.VISIBLE
    }

    private fun showError(msg: String) {
        binding.tvResult.text = msg
        binding.tvResult.setTextColor(ContextCompat.getColor(this, R.color.error))
        binding.tvResult.visibility = View.VISIBLE
    }

    private fun hideResult() {
        binding.tvResult.visibility = View.GONE
    }
}
