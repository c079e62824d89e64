/*
 * Turns a short free-text Chinese note into a LocalEvent by pulling out pieces one at a time:
 * first a date, then a clock time, then a room or courtroom name, and whatever text is left
 * becomes the title. Each matched piece is cut out of the working text before the next search, so
 * later patterns and the title never see it. Input with no date, an impossible date or an
 * out-of-range time yields null instead of an event.
 */
package de.ixsarel.lvtonbao

import java.time.LocalDate

object NaturalEventParser {
    /**
     * Matches an optional year from 2000 to 2099, then month and day with 年/月/日, dot, slash or
     * dash separators, e.g. "2025-3-8" or "3月8日".
     */
    private val explicitDate = Regex("""(?:(20\d{2})\s*[年./-]\s*)?(\d{1,2})\s*[月./-]\s*(\d{1,2})\s*日?""")
    private val relativeDate = Regex("""今天|明天|后天""")
    private val clockTime = Regex("""(凌晨|早上|上午|中午|下午|傍晚|晚上)?\s*(\d{1,2})\s*[点时:：]\s*(?:(\d{1,2})\s*分?|半)?""")
    private val place = Regex("""([第一二三四五六七八九十0-9A-Za-z号]{1,20}(?:会议室|审判庭|法庭))""")

    /**
     * referenceDay is evaluated on each call, so relative words and year-less dates resolve
     * against the current day unless a day is passed in.
     */
    fun parse(input: String, referenceDay: LocalDate = CalendarEngine.today()): LocalEvent? {
        val source = input.trim()
        if (source.isEmpty()) return null
        val explicit = explicitDate.find(source)
        val relative = if (explicit == null) relativeDate.find(source) else null
        val date = when {
            explicit != null -> {
                // With no year given, e.g. "3月8日", the reference day's year is used.
                val year = explicit.groupValues[1].toIntOrNull() ?: referenceDay.year
                val month = explicit.groupValues[2].toIntOrNull() ?: return null
                val day = explicit.groupValues[3].toIntOrNull() ?: return null
                // Impossible dates such as 2月30日 make LocalDate.of throw, and the input is
                // rejected.
                try {
                    LocalDate.of(year, month, day)
                } catch (_: Exception) {
                    return null
                }
            }
            relative != null -> referenceDay.plusDays(
                when (relative.value) {
                    "今天" -> 0L
                    "明天" -> 1L
                    else -> 2L
                },
            )
            else -> return null
        }.toString()
        // The date text is removed so it cannot end up in the title; relative is non-null in the
        // else branch because the when above returned otherwise.
        var remainder = if (explicit != null) {
            source.removeRange(explicit.range)
        } else {
            source.removeRange(relative!!.range)
        }

        val timeMatch = clockTime.find(remainder)
        var minutes: Int
        var allDay = false
        if (timeMatch != null) {
            val rawHour = timeMatch.groupValues[2].toIntOrNull() ?: return null
            // Example "下午3点半": hour 3, 半 gives minute 30, 下午 lifts the hour to 15, so minutes =
            // 930.
            val rawMinute = if (timeMatch.value.contains("半")) 30 else timeMatch.groupValues[3].toIntOrNull() ?: 0
            if (rawHour !in 0..23 || rawMinute !in 0..59) return null
            var hour = rawHour
            val period = timeMatch.groupValues[1]
            // A period word only allows hours 1 to 12, so "下午15点" is rejected.
            if (period.isNotEmpty() && rawHour !in 1..12) return null
            if (period in listOf("下午", "傍晚", "晚上") && hour < 12) hour += 12
            // 中午12点 stays 12, while 中午1点 becomes 13.
            if (period == "中午" && hour in 1..10) hour += 12
            if (period == "凌晨" && hour == 12) hour = 0
            minutes = hour * 60 + rawMinute
            remainder = remainder.removeRange(timeMatch.range)
        } else {
            allDay = remainder.contains("全天")
            // All-day events start at midnight, otherwise the default is 9:00.
            minutes = if (allDay) 0 else 9 * 60
            remainder = remainder.replace("全天", "")
        }

        val placeMatch = place.find(remainder)
        val location = placeMatch?.value.orEmpty()
        if (placeMatch != null) remainder = remainder.removeRange(placeMatch.range)
        // Leftover punctuation and joining words at the edges are stripped; an empty result gets a
        // default title, capped at 180 characters.
        val title = remainder.trim(' ', '\t', '，', ',', '。', ':', '：', '-', '在', '到')
            .ifBlank { "待办事项" }
            .take(180)
        // The first matching branch wins, so a title containing both 开庭 and 会 is a hearing.
        val category = when {
            title.contains("开庭") || title.contains("庭审") -> "hearing"
            title.contains("截止") || title.contains("期限") || title.contains("上诉") -> "deadline"
            title.contains("会") -> "meeting"
            else -> "task"
        }
        return LocalEvent(
            title = title,
            dayKey = date,
            timeMinutes = minutes,
            allDay = allDay,
            category = category,
            location = location,
        )
    }
}
