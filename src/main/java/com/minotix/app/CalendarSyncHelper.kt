/*
 * Writes events into the system calendar provider. It picks or creates a writable calendar,
 * inserts a main event and, optionally, review events at fixed day offsets, and adds a reminder to
 * each event. getOrCreateCalendar tries an ordered chain: its own account, then inserting a local
 * calendar, then any visible writable calendar, then any writable one. If every step fails, it
 * throws with a listing of all calendars. createWithEbbinghaus calls it first, then sends every
 * event through a local writeEvent that falls back to other writable calendars and finally to a
 * newly inserted local calendar. lastError and lastCalendarInfo are shared volatile status strings
 * that callers read after a call.
 */
package com.minotix.app

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import java.util.Calendar
import java.util.TimeZone

object CalendarSyncHelper {

    private const val ACCOUNT_TYPE = "com.minotix.app"
    /**
     * This name is both the lookup key in getOrCreateCalendar and the owner of inserted calendars,
     * so changing it stops calendars created under the old name from matching the first lookup.
     */
    private const val ACCOUNT_NAME = "记忆助手"
    private const val CALENDAR_DISPLAY_NAME = "记忆助手"
    private const val CALENDAR_COLOR = 0xFF1B2A4A.toInt()

    /**
     * Day offsets from the start time, in ascending order; index i becomes review number i+1, so
     * offset 7 at index 3 is review 4, and eight review events are written besides the main one.
     */
    val EBBINGHAUS_INTERVALS = longArrayOf(1, 2, 4, 7, 15, 30, 60, 90)

    /**
     * Set to a user-facing message on each failure path and reset to null by a successful calendar
     * lookup or event insert, so its value reflects only the most recent outcome.
     */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * Stays null until createWithEbbinghaus runs; it is overwritten again whenever writeEvent
     * falls back to another calendar.
     */
    @Volatile
    private var lastCalendarInfo: String? = null

    fun getLastCalendarInfo(): String? = lastCalendarInfo

    /**
     * Throws only after all four lookups fail. Query errors inside the lookups become empty
     * results, and only SecurityException and IllegalArgumentException from the insert are caught
     * here, so any other exception from createLocalCalendar propagates.
     */
    @Throws(CalendarSyncException::class)
    fun getOrCreateCalendar(context: Context): CalendarEntry {
        // This lookup filters on account name only, not type, and keeps the default writable
        // filter, so a same-named writable calendar of any account type qualifies.
        val cr = context.contentResolver

        // 优先使用本应用自己的离线日历账户
        queryCalendarEntries(cr, accountName = ACCOUNT_NAME).firstOrNull()?.let {
            lastError = null
            return it
        }

        // 尝试创建本应用的本地日历
        try {
            // A null id means the insert returned no URI or one without a numeric last segment;
            // the rejection message is kept and the fallbacks run next.
            val id = createLocalCalendar(cr)
            if (id != null) {
                lastError = null
                // Built from the inserted values rather than queried back.
                return CalendarEntry(id, ACCOUNT_NAME, CalendarContract.ACCOUNT_TYPE_LOCAL, CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.CAL_ACCESS_OWNER, true)
            }
            lastError = "系统拒绝创建本地日历账户"
        } catch (e: SecurityException) {
            lastError = "日历权限不足（SecurityException）"
        } catch (e: IllegalArgumentException) {
            lastError = "日历账户参数被系统拒绝（IllegalArgumentException）"
        }

        // 回退：找一个可见且可写的日历
        queryCalendarEntries(cr, requireVisible = true).firstOrNull()?.let {
            // Clearing here also discards the message from a failed insert, so a caller sees no
            // error when a fallback calendar is used.
            lastError = null
            return it
        }

        // 回退：找任意可写日历（可能不可见但仍可写入事件）
        queryCalendarEntries(cr).firstOrNull()?.let {
            lastError = null
            return it
        }

        // 全部失败 —— 收集诊断信息
        val all = queryCalendarEntries(cr, requireWritable = false)
        // With two calendars this gives a header with count 2 followed by one line per calendar,
        // using placeholders where name, type or access level is null.
        val diag = if (all.isEmpty()) {
            "系统日历中没有任何日历账户"
        } else {
            "检测到 ${all.size} 个日历：\n" + all.joinToString("\n") {
                "  · ${it.displayName ?: "（无名称）"}（${it.accountType ?: "未知账户"}）权限=${it.accessLevel ?: "?"}"
            }
        }
        lastError = "未找到可写入的日历。$diag"
        // Both the lastError text and the exception message end with diag, so the calendar listing
        // reaches the caller either way.
        throw CalendarSyncException(
            "未找到可写入的日历账户。请在系统「日历」App 中确认已添加日历账户（本机日历或云账户），" +
            "并到「设置 → 应用 → 记忆助手 → 权限」确认已允许读写日历后重试。" + diag
        )
    }

    /**
     * Filters are combined with AND; the defaults ask for writable calendars of any account. The
     * relaxed second pass runs only when the first pass threw (null), not when it returned an
     * empty list. It drops the visible and writable filters but keeps the account filters, so its
     * result can hold read-only or hidden calendars.
     */
    private fun queryCalendarEntries(
        cr: ContentResolver,
        accountName: String? = null,
        accountType: String? = null,
        requireVisible: Boolean = false,
        requireWritable: Boolean = true
    ): List<CalendarEntry> {
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.VISIBLE
        )

        // 第一次尝试：使用调用者的过滤条件
        val firstPass = queryCalendarOnce(cr, projection, accountName, accountType, requireVisible, requireWritable)
        if (firstPass != null) return firstPass

        // 兜底：如果调用者请求了严格过滤（可见或可写），在查询异常时放宽到"不限"重试一次
        if (requireVisible || requireWritable) {
            val relaxed = queryCalendarOnce(cr, projection, accountName, accountType, false, false)
            if (relaxed != null) return relaxed
        }

        return emptyList()
    }

    /**
     * 执行一次日历查询。
     * 任何异常都返回 null，由调用方决定是否降级重试。
     * 排序在应用层完成。
     */
    private fun queryCalendarOnce(
        cr: ContentResolver,
        projection: Array<String>,
        accountName: String?,
        accountType: String?,
        requireVisible: Boolean,
        requireWritable: Boolean
    ): List<CalendarEntry>? {
        val list = mutableListOf<CalendarEntry>()
        try {
            // Each clause gets an AND prefix only when something precedes it, so accountName plus
            // requireWritable yields the name clause AND the access-level clause with one bound
            // argument. With no filters, selStr becomes null and every calendar is returned.
            val selection = StringBuilder()
            val args = mutableListOf<String>()

            if (accountName != null) {
                if (selection.isNotEmpty()) selection.append(" AND ")
                selection.append("${CalendarContract.Calendars.ACCOUNT_NAME} = ?")
                args.add(accountName)
            }
            if (accountType != null) {
                if (selection.isNotEmpty()) selection.append(" AND ")
                selection.append("${CalendarContract.Calendars.ACCOUNT_TYPE} = ?")
                args.add(accountType)
            }
            if (requireVisible) {
                if (selection.isNotEmpty()) selection.append(" AND ")
                selection.append("${CalendarContract.Calendars.VISIBLE} = 1")
            }
            // CALENDAR_ACCESS_LEVEL >= 500 表示可写权限
            if (requireWritable) {
                if (selection.isNotEmpty()) selection.append(" AND ")
                // Owner-level calendars also pass.
                selection.append("${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ${CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}")
            }

            // Only account values are bound as arguments; the visibility and access-level clauses
            // are literal, so the argument count equals the number of non-null account filters.
            val selStr = if (selection.isEmpty()) null else selection.toString()
            val selArgs = if (args.isEmpty()) null else args.toTypedArray()

            val cursor = cr.query(
                CalendarContract.Calendars.CONTENT_URI,
                projection, selStr, selArgs, null
            )
            // A null cursor counts as a successful empty result, not a failure, so it does not
            // trigger the relaxed retry.
            cursor?.use { c ->
                // 先取全部列索引，避免重复查找
                val idIdx = c.getColumnIndex(CalendarContract.Calendars._ID)
                val accountNameIdx = c.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
                val accountTypeIdx = c.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE)
                val displayNameIdx = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
                val accessLevelIdx = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
                val visibleIdx = c.getColumnIndex(CalendarContract.Calendars.VISIBLE)

                // Without an id column no entry can be built, so an empty list is returned; use
                // still closes the cursor on this early return.
                if (idIdx < 0) return list
                while (c.moveToNext()) {
                    // A missing column or SQL NULL becomes a null field, and visible is true only
                    // when the stored value is exactly 1.
                    list.add(
                        CalendarEntry(
                            id = c.getLong(idIdx),
                            accountName = if (accountNameIdx >= 0 && !c.isNull(accountNameIdx)) c.getString(accountNameIdx) else null,
                            accountType = if (accountTypeIdx >= 0 && !c.isNull(accountTypeIdx)) c.getString(accountTypeIdx) else null,
                            displayName = if (displayNameIdx >= 0 && !c.isNull(displayNameIdx)) c.getString(displayNameIdx) else null,
                            accessLevel = if (accessLevelIdx >= 0 && !c.isNull(accessLevelIdx)) c.getInt(accessLevelIdx) else null,
                            visible = (visibleIdx >= 0 && !c.isNull(visibleIdx) && c.getInt(visibleIdx) == 1)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // A failure while building the selection, querying or reading rows yields null so the
            // caller may retry; rows read before the failure are dropped.
            return null
        }
        // 应用层排序：可见优先，其次权限高者优先（权限为 null 视为 -1）
        try {
            // Visibility is compared before access level, so (hidden, 700), (visible, 500) and
            // (visible, null) sort to (visible, 500), (visible, null as -1), (hidden, 700).
            // Callers then take firstOrNull as the best match.
            list.sortWith(
                compareByDescending<CalendarEntry> { it.visible }
                    .thenByDescending { it.accessLevel ?: -1 }
            )
        } catch (e: Exception) {
            return null
        }
        return list
    }

    /**
     * Each call inserts another calendar row without looking for an existing one. The id is parsed
     * from the returned URI's last segment, giving null if it is absent or not numeric.
     */
    private fun createLocalCalendar(cr: ContentResolver): Long? {
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, CALENDAR_DISPLAY_NAME)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_DISPLAY_NAME)
            put(CalendarContract.Calendars.CALENDAR_COLOR, CALENDAR_COLOR)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME)
            put(CalendarContract.Calendars.VISIBLE, 1)
        }
        // The provider takes a new calendar only from a sync adapter of its account.
        val uri = cr.insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build(), values)
        return uri?.lastPathSegment?.toLongOrNull()
    }

    /**
     * A full insert is tried first, then a minimal one. Both attempts share one diag buffer, so
     * the final message names what went wrong in each. On success, a 15-minute alert reminder is
     * added whose failure is ignored, so a returned id does not guarantee a reminder exists.
     */
    fun createEvent(
        cr: ContentResolver,
        calendarId: Long,
        title: String,
        description: String,
        startTimeMs: Long,
        durationMinutes: Int = 60
    ): Long? {
        // For example, 60 minutes adds 3,600,000 ms; the Long literal keeps the multiplication in
        // Long.
        val endTimeMs = startTimeMs + durationMinutes * 60_000L
        val diag = StringBuilder()

        // 1. 先尝试带 hasAlarm / eventStatus / visibility 的完整字段
        var eventId = insertEvent(
            cr, calendarId, title, description, startTimeMs, endTimeMs,
            full = true, diag
        )
        // 2. 失败则降级为最小必要字段重试（不含任何可选字段）
        if (eventId == null) {
            eventId = insertEvent(
                cr, calendarId, title, description, startTimeMs, endTimeMs,
                full = false, diag
            )
        }

        if (eventId == null) {
            // trimEnd strips the trailing separator and spaces left after the last diagnostic
            // message.
            val detail = if (diag.isEmpty()) "系统返回 null" else diag.toString().trimEnd('；', ' ')
            lastError = "系统拒绝写入日历事件（日历不可写或无权限），$detail"
            return null
        }

        // 弹窗提醒：使用独立的 try-catch 避免提醒失败拖累事件
        try {
            val reminderValues = ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, eventId)
                put(CalendarContract.Reminders.MINUTES, 15)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            }
            // The reminder row references the new event id; the URI returned by this insert is not
            // checked.
            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues)
        } catch (e: Exception) {
            // 提醒写入失败不影响事件创建
        }

        // 成功时清除上次错误
        lastError = null
        return eventId
    }

    /**
     * 插入单个事件。full=true 额外写入提醒、状态及可见性字段，full=false 仅用最小必要字段。
     * 失败原因写入 diag。
     */
    private fun insertEvent(
        cr: ContentResolver,
        calendarId: Long,
        title: String,
        description: String,
        startTimeMs: Long,
        endTimeMs: Long,
        full: Boolean,
        diag: StringBuilder
    ): Long? {
        // Both modes share these required fields; the time zone is the device default, the same
        // zone Calendar.getInstance uses when computing review dates.
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DESCRIPTION, description)
            put(CalendarContract.Events.DTSTART, startTimeMs)
            put(CalendarContract.Events.DTEND, endTimeMs)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            put(CalendarContract.Events.ALL_DAY, 0)
            // The minimal mode omits HAS_ALARM, STATUS and ACCESS_LEVEL, and ACCESS_LEVEL is added
            // only on API 30 or higher.
            if (full) {
                put(CalendarContract.Events.HAS_ALARM, 1)
                put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT)
                }
            }
        }
        // An exception records its message, or the class name when there is none, and returns at
        // once without reaching the null-URI branch.
        val uri: Uri? = try {
            cr.insert(CalendarContract.Events.CONTENT_URI, values)
        } catch (t: Exception) {
            diag.append("异常：${t.localizedMessage ?: t.javaClass.simpleName}；")
            return null
        }
        if (uri == null) {
            if (full) diag.append("完整字段写入返回 null；")
            else diag.append("精简字段写入仍返回 null；")
            return null
        }
        // A URI whose last segment is not numeric counts as failure and makes createEvent try the
        // minimal insert.
        val id = uri.lastPathSegment?.toLongOrNull()
        if (id == null) {
            diag.append("URI 无法解析；")
            return null
        }
        return id
    }

    /**
     * Returns how many events were written: 0 to 9 with reviews enabled, 0 or 1 without. A failed
     * event is simply not counted and does not stop the rest. Throws only when getOrCreateCalendar
     * finds no calendar.
     */
    @Throws(CalendarSyncException::class)
    fun createWithEbbinghaus(
        context: Context,
        title: String,
        description: String,
        startTimeMs: Long,
        durationMinutes: Int = 60,
        enableEbbinghaus: Boolean = true
    ): Int {
        val calendar = getOrCreateCalendar(context)
        val cr = context.contentResolver
        lastCalendarInfo = "使用日历：${calendar.displayName ?: "无名称"}（${calendar.accountType ?: "未知账户"}，权限=${calendar.accessLevel ?: "?"}）"
        // writeEvent captures and updates this variable, so after one fallback succeeds, later
        // events try the calendar that last worked first.
        var currentCalendarId = calendar.id
        // 备选的其他可写日历，只查询一次
        val candidates = queryCalendarEntries(cr)
            .map { it.id }
            .filter { it != currentCalendarId }
        var count = 0

        /**
         * 写入单个事件，三级降级策略：
         * 1. 当前日历 → 2. 其他可写日历 → 3. 重建本地日历
         * @return true 表示写入成功，false 表示最终失败
         */
        fun writeEvent(eventTitle: String, eventDesc: String, startMs: Long, duration: Int): Boolean {
            // 1. 当前日历
            var id = createEvent(cr, currentCalendarId, eventTitle, eventDesc, startMs, duration)
            if (id != null) return true

            // 2. 其他可写日历
            for (altId in candidates) {
                // Candidates are tried in the sorted order from queryCalendarEntries, and the
                // first success ends the search for this event.
                id = createEvent(cr, altId, eventTitle, eventDesc, startMs, duration)
                if (id != null) {
                    currentCalendarId = altId
                    lastCalendarInfo = "已降级写入日历：$altId"
                    return true
                }
            }

            // 3. 最后手段：重建本地日历
            val newId = try { createLocalCalendar(cr) } catch (e: Exception) { null }
            if (newId != null) {
                id = createEvent(cr, newId, eventTitle, eventDesc, startMs, duration)
                if (id != null) {
                    currentCalendarId = newId
                    lastCalendarInfo = "已重建本地日历后写入：$newId"
                    return true
                }
            }

            return false
        }

        // 主事件
        val ebData = StringBuilder().apply {
            // A blank description becomes empty, so the blank-line separator is added only when
            // real text precedes the plan.
            append(description.ifBlank { "" })
            if (enableEbbinghaus) {
                if (this.isNotEmpty()) append("\n\n")
                append("━ 艾宾浩斯复习计划 ━\n")
                EBBINGHAUS_INTERVALS.forEachIndexed { i, days ->
                    val cal = Calendar.getInstance().apply {
                        timeInMillis = startTimeMs
                        // Calendar.add carries into larger fields, so adding 90 days late in a
                        // year lands in the next year. The date is the local calendar date, which
                        // matches the review event computed the same way below.
                        add(Calendar.DAY_OF_YEAR, days.toInt())
                    }
                    append("复习${i + 1}：${formatDate(cal)}（+${days}天）\n")
                }
            }
        }.toString()

        if (writeEvent(title.ifBlank { "新日程" }, ebData, startTimeMs, durationMinutes)) {
            count++
        }

        // 复习事件
        if (enableEbbinghaus) {
            // Review titles join the resource prefix, the title or its default, and the review
            // number, so offset 4 at index 2 becomes review 3.
            val prefix = context.getString(R.string.event_title_prefix)
            EBBINGHAUS_INTERVALS.forEachIndexed { i, days ->
                val cal = Calendar.getInstance().apply {
                    timeInMillis = startTimeMs
                    add(Calendar.DAY_OF_YEAR, days.toInt())
                }
                val reviewDesc = buildString {
                    // A blank title is shown as the no-title placeholder here, while event titles
                    // use the new-event default instead.
                    append("原日程：${title.ifBlank { "无标题" }}\n")
                    append("复习间隔：+${days}天\n")
                    append("这是艾宾浩斯记忆法的第${i + 1}次复习\n")
                    if (description.isNotBlank()) append("\n原说明：\n$description")
                }
                if (writeEvent("${prefix}${title.ifBlank { "新日程" }}（复习${i + 1}）", reviewDesc, cal.timeInMillis, durationMinutes)) {
                    count++
                }
            }
        }

        return count
    }

    /**
     * Calendar.MONTH is zero-based, so a month index of 2 prints as 03; month and day are
     * zero-padded to two digits.
     */
    private fun formatDate(cal: Calendar): String =
        "%d年%02d月%02d日".format(
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
        )

    /**
     * Carries only a user-facing message; no cause is attached.
     */
    class CalendarSyncException(message: String) : Exception(message)
}
