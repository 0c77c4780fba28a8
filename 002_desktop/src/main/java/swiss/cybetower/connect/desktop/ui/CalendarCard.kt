/*
 * Draws the current month as a Monday-first grid of days from a list of sessions, marking the days
 * with connected time. Sessions become PeriodStats spans, monthDayBoundaries supplies the local
 * midnights that cut them into day buckets, and the grid, the total and the selected-day line are
 * all read from those buckets. The selection belongs to the caller: the card only shows
 * selectedDay and reports clicks through onSelect.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import swiss.cybetower.connect.core.Format
import swiss.cybetower.connect.core.PeriodStats
import swiss.cybetower.connect.core.store.Session
import swiss.cybetower.connect.desktop.Strings

/**
 * This month's days, the ones with connected time marked; a click selects a day (again: clears
 * it) for the session list.
 */
@Composable
internal fun CalendarCard(sessions: List<Session>, selectedDay: Long?, onSelect: (Long?) -> Unit) {
    val now = rememberNow()
    // The code below treats the result as one bucket per day in order, the first starting on the
    // 1st: it takes the weekday from the first bucket and numbers each day by its position.
    val days = PeriodStats.buckets(
        sessions.map { PeriodStats.Span(it.startMillis, it.endMillis, it.rxBytes, it.txBytes) },
        emptyList(), monthDayBoundaries(now), now,
    )
    // Monday-first offset of the 1st, so the days stand under their weekday.
    val lead = (Calendar.getInstance().apply { timeInMillis = days.first().start }.get(Calendar.DAY_OF_WEEK) + 5) % 7
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Formats the standalone month name in the UI language; the first letter is raised
            // because some locales write month names in lowercase.
            Text(
                SimpleDateFormat("LLLL yyyy", Strings.locale()).format(Date(now)).replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.titleSmall,
            )
            (List<PeriodStats.Bucket?>(lead) { null } + days).chunked(7).forEach { week ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    week.forEach { day ->
                        val color = when {
                            // Padding cells stay blank, the selected day takes the full colour
                            // even when it has no time, and other days with seconds are tinted.
                            day == null -> Color.Transparent
                            day.start == selectedDay -> MaterialTheme.colorScheme.primary
                            day.seconds > 0 -> MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
                            else -> MaterialTheme.colorScheme.surfaceVariant
                        }
                        // Padding cells cannot be clicked; clicking the selected day sends null,
                        // clearing the choice, and any other day sends its start.
                        Box(
                            Modifier.weight(1f).height(28.dp).background(color, RoundedCornerShape(4.dp))
                                .clickable(enabled = day != null) { onSelect(day?.start?.takeIf { it != selectedDay }) },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (day != null) Text(
                                "${days.indexOf(day) + 1}",
                                style = MaterialTheme.typography.labelSmall,
                                color = if (day.start == selectedDay) MaterialTheme.colorScheme.onPrimary
                                else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                    // The last week may be short: a month starting on a Wednesday has a lead of 2,
                    // so 30 days fill 32 cells and the fifth row gets three spacers that keep its
                    // cells the same width.
                    repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            val total = PeriodStats.total(days)
            Text(
                Strings.t("calendar_total", Format.duration(total.seconds), days.count { it.seconds > 0 }),
                style = MaterialTheme.typography.bodySmall,
            )
            // Shown only when the selected start matches a bucket of this month; a day chosen in
            // another month shows no line.
            days.firstOrNull { it.start == selectedDay }?.let {
                Text(Strings.t("calendar_day_selected", Format.duration(it.seconds)), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Local midnight of each day of [now]'s month, then of the next month's first day. */
internal fun monthDayBoundaries(now: Long): List<Long> {
    // Moves to the 1st of the month at local midnight, the base every boundary is counted from.
    val c = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    // Stepping with add on a copy keeps each value at local midnight across daylight-saving
    // changes; 0..days gives days+1 values, so a 28-day February yields 29, the last being
    // midnight of March 1.
    val days = c.getActualMaximum(Calendar.DAY_OF_MONTH)
    return (0..days).map { d -> (c.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, d) }.timeInMillis }
}
