/*
 * Reads a When entry as a date plus optional time: a leading today/tomorrow keyword or the first
 * yyyy-MM-dd match gives the date, and the first H:mm match anywhere adds the time.
 */
package jp.talvoza.ui.calendar

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * When の自然文入力から日時を推定する小さな共有ロジック。
 *
 * `yyyy-MM-dd [HH:mm]` / `today` / `tomorrow` の最小フォーマットだけを
 * 解釈する。日付を解釈できない場合は null を返す。
 */
object WhenTextParser {

    private val DATE_RX = Regex("""(\d{4})-(\d{2})-(\d{2})""")
    private val TIME_RX = Regex("""(\d{1,2}):(\d{2})""")

    /** @return Pair(date, time?) ／解釈できなければ null */
    fun parse(input: String, today: LocalDate): Pair<LocalDate, LocalTime?>? {
        val text = input.trim()
        if (text.isEmpty()) return null

        val date: LocalDate = when {
            text.startsWith("today", ignoreCase = true) -> today
            // Epoch-day arithmetic rolls over month and year ends.
            text.startsWith("tomorrow", ignoreCase = true) ->
                LocalDate.fromEpochDays(today.toEpochDays() + 1)
            else -> {
                val m = DATE_RX.find(text) ?: return null
                val g = m.groupValues
                // An impossible date such as month 13 throws; runCatching turns it into a null
                // result.
                runCatching { LocalDate(g[1].toInt(), g[2].toInt(), g[3].toInt()) }.getOrNull()
                    ?: return null
            }
        }

        val tm = TIME_RX.find(text)
        val time = tm?.let {
            val h = it.groupValues[1].toInt()
            val min = it.groupValues[2].toInt()
            // An out-of-range time like 25:00 keeps the date and drops only the time.
            if (h in 0..23 && min in 0..59) LocalTime(h, min) else null
        }
        return date to time
    }
}
