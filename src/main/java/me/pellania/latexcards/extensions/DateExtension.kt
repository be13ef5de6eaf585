package me.pellania.latexcards.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The day key of the stats table, yyyy-MM-dd: what SQLite's date() and String.asDate read.
 */
fun Date.getAsString(): String = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(this)

/**
 * Midnight of the first day of a week (as the locale starts weeks) that comes after this date,
 * so that a week column runs top to bottom from it.
 */
fun Date.getNextStartOfWeek(): Date {
    val calendar = startOfDay(this)
    do {
        calendar.add(Calendar.DAY_OF_MONTH, 1)
    } while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.firstDayOfWeek)
    return calendar.time
}

/**
 * Every day from this date's day through the end date's day, each at midnight.
 */
fun Date.getDays(end: Date): List<Date> {
    val calendar = startOfDay(this)
    val days = mutableListOf<Date>()
    while (!calendar.time.after(end)) {
        days.add(calendar.time)
        calendar.add(Calendar.DAY_OF_MONTH, 1)
    }
    return days
}

fun getPrevious7Weeks(): Date = weeksAgo(7)

fun getPrevious17Weeks(): Date = weeksAgo(17)

private fun weeksAgo(weeks: Int): Date =
    Calendar.getInstance().apply { add(Calendar.WEEK_OF_YEAR, -weeks) }.time

private fun startOfDay(date: Date): Calendar = Calendar.getInstance().apply {
    time = date
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}
