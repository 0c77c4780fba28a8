/*
 * Draws a card with one bar per calendar month of a chosen year and a summary line under the bars.
 * Sessions become spans with byte counts, and outage events (lost network or silent server) become
 * timestamps. Both go to PeriodStats.buckets together with the thirteen month edges from
 * yearBoundaries. Composition state for the year, the time/data toggle and the selected month
 * drives which bucket values the bars show and whether the summary covers one month or the whole
 * year. Buckets are recomputed only when sessions, events or year change.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import swiss.cybetower.connect.core.Format
import swiss.cybetower.connect.core.PeriodStats
import swiss.cybetower.connect.core.store.EventLog
import swiss.cybetower.connect.core.store.Session
import swiss.cybetower.connect.core.store.TunnelEvent
import swiss.cybetower.connect.desktop.Strings

/**
 * Usage per calendar month of the chosen year, as a bar chart of connected time or
 * transferred data. Tap a month to see its totals; otherwise the year's totals are shown.
 */
@Composable
fun PeriodCard(
    sessions: List<Session>,
    events: List<TunnelEvent>,
    retentionDays: Int
) {
    // Remembered once, so the forward-year limit stays at the year the card was first composed in.
    val thisYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
    var year by remember { mutableStateOf(thisYear) }
    var showData by remember { mutableStateOf(false) }
    // Index 0..11 into buckets and months; null means the summary shows the year's total instead
    // of one month.
    var selected by remember { mutableStateOf<Int?>(Calendar.getInstance().get(Calendar.MONTH)) }  // 0=Jan
    // Read on every recomposition, but it is not a key of the remember below, so buckets keep the
    // value from their last computation.
    val now = System.currentTimeMillis()

    // Session and outage totals per calendar month of the chosen year.
    val buckets = remember(sessions, events, year) {
        // Receives thirteen ascending boundaries, so each month bucket lies between two
        // neighbouring edges and the last edge closes December.
        PeriodStats.buckets(
            sessions.map { s -> PeriodStats.Span(s.startMillis, s.endMillis, s.rxBytes, s.txBytes) },
            events.filter { it.type == EventLog.NET_LOST || it.type == EventLog.SERVER_SILENT }.map { it.atMillis },
            yearBoundaries(year), now
        )
    }
    // Data mode plots received plus sent bytes, and time mode plots connected seconds, so the two
    // modes share one scale.
    val values = buckets.map { if (showData) it.rx + it.tx else it.seconds }
    // Floor of 1 keeps the bar-height division below from dividing by zero when every month is 0
    // or the list is empty.
    val peak = (values.maxOrNull() ?: 0L).coerceAtLeast(1L)
    // The short-month array can hold a thirteenth, empty entry, so only the first twelve are kept.
    // Indexing months[i] assumes no more than twelve buckets.
    val months = remember { DateFormatSymbols.getInstance().shortMonths.take(12) }
    // Theme colours are captured here because the Canvas draw block is not composable and cannot
    // read MaterialTheme itself.
    val colorPrimary = MaterialTheme.colorScheme.primary
    val colorTrack = MaterialTheme.colorScheme.surfaceVariant

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween) {
                Text(Strings.t("period_title"), style = MaterialTheme.typography.titleSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Changing the year clears the month selection, so the summary falls back to
                    // the new year's totals.
                    TextButton(onClick = { year -= 1; selected = null }) { Text("◀") }
                    Text(year.toString(), style = MaterialTheme.typography.titleSmall)
                    // Disabled at the current year, so future years cannot be chosen.
                    TextButton(onClick = { year += 1; selected = null }, enabled = year < thisYear) { Text("▶") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !showData, onClick = { showData = false },
                    label = { Text(Strings.t("period_time")) })
                FilterChip(selected = showData, onClick = { showData = true },
                    label = { Text(Strings.t("period_data")) })
            }

            // One bar per month, with its short month name below.
            Row(Modifier.fillMaxWidth().height(120.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                values.forEachIndexed { i, v ->
                    Column(
                        modifier = Modifier.weight(1f).clickable {
                            // Toggle: clicking the already-selected month clears the
                            // selection; clicking another month switches to it.
                            selected = if (selected == i) null else i
                        },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            Canvas(Modifier.fillMaxSize()) {
                                // Bar height scales to the peak. For example, with a 100px track,
                                // v=30 and peak=120, the bar is 25px tall. Any non-zero value gets
                                // at least 3px so it stays visible, and zero draws an empty track.
                                val h = if (v == 0L) 0f else (size.height * v / peak).coerceAtLeast(3f)
                                // The full-height track is painted first, and the bar is then
                                // drawn over it anchored to the bottom edge.
                                drawRoundRect(color = colorTrack, topLeft = Offset.Zero, size = size,
                                    cornerRadius = CornerRadius(4f, 4f))
                                // The selected month is drawn at full colour, and every other
                                // month at 55% alpha.
                                val barColor = if (selected == i) colorPrimary else colorPrimary.copy(alpha = 0.55f)
                                drawRoundRect(color = barColor,
                                    topLeft = Offset(0f, size.height - h),
                                    size = Size(size.width, h),
                                    cornerRadius = CornerRadius(4f, 4f))
                            }
                        }
                        // Localized short names can be longer than three letters, so they are cut
                        // to keep the narrow columns aligned.
                        Text(months[i].take(3), style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center)
                    }
                }
            }

            // A local copy lets the null checks below smart-cast a property that is backed by
            // state.
            val sel = selected
            val shown = sel?.let { buckets[it] } ?: PeriodStats.total(buckets)
            // The standalone full month name is formatted from the bucket's start time. Its first
            // letter is uppercased because some locales return it in lowercase.
            val title = sel?.let { i ->
                SimpleDateFormat("LLLL yyyy", Strings.locale()).format(Date(buckets[i].start))
                    .replaceFirstChar { it.uppercase() }
            } ?: Strings.t("period_year", year)
            Text(title, style = MaterialTheme.typography.labelLarge)
            // Emptiness is judged on the whole year's connected seconds, not on the shown month. A
            // quiet month in an active year therefore prints zero totals, while a year with no
            // connected time shows the empty message.
            if (PeriodStats.total(buckets).seconds == 0L) {
                Text(Strings.t("period_empty", year), style = MaterialTheme.typography.bodySmall)
            } else {
                Text(Strings.t("period_line",
                    Format.duration(shown.seconds),
                    Format.bytes(shown.rx), Format.bytes(shown.tx),
                    shown.sessions, shown.outages
                ), style = MaterialTheme.typography.bodySmall)
            }
            Text(Strings.t("period_tap_month"), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
            // The retention note appears only for 1 to 364 days. A value of 0, a negative value or
            // one of at least 365 hides it.
            if (retentionDays in 1..364) {
                Text(Strings.t("period_retention", retentionDays), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Start of each month of [year], followed by the start of the next year (13 values). */
fun yearBoundaries(year: Int): List<Long> = (0..12).map { m ->
    Calendar.getInstance().apply {
        // Clearing all fields makes each boundary fall at midnight with zero milliseconds in the
        // default time zone.
        clear()
        set(year, Calendar.JANUARY, 1)
        // Adding months rolls over into the next year, so m=12 yields January 1 of year+1 and
        // closes the last bucket.
        add(Calendar.MONTH, m)
    }.timeInMillis
}
