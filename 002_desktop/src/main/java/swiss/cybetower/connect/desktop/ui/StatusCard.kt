/*
 * Draws the desktop tunnel status panel: a card that sums up the current session, a chart of
 * download and upload rates, and a strip showing handshake health for each sample. All three read
 * the same list of StatsSample history. The chart and strip map each sample onto a horizontal axis
 * spanning WINDOW_MILLIS and ending at the newest sample, or at the current clock when the list is
 * empty; older samples are skipped. The card combines the live stats with the online flag and
 * derives its text and colour from the Reachability state.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import kotlin.math.max
import swiss.cybetower.connect.core.Format
import swiss.cybetower.connect.core.Reachability
import swiss.cybetower.connect.core.Reachability.State
import swiss.cybetower.connect.desktop.DesktopTunnelManager
import swiss.cybetower.connect.desktop.StatsSample
import swiss.cybetower.connect.desktop.Strings
import swiss.cybetower.connect.desktop.TunnelStats

@Composable
internal fun StatusCard(
    stats: TunnelStats?,
    history: List<StatsSample>,
    up: Boolean,
    online: Boolean,
) {
    // Read once so the reachability check and every elapsed-time label in this pass use the same
    // instant.
    val now = System.currentTimeMillis()
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A tunnel flagged up but with no stats yet falls through to the not-connected text.
            if (up && stats != null) {
                val reach = Reachability.state(
                    online,
                    stats.lastHandshakeMillis,
                    stats.connectedSinceMillis,
                    now,
                )
                // This is used only for the colour, so a silent server and one that never answered
                // both show in the error colour.
                val silent = reach == State.SILENT || reach == State.NEVER_ANSWERED
                Text(
                    Strings.t("detail_protected_for", Format.duration((now - stats.connectedSinceMillis) / 1000)),
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Branch order matters: being offline overrides every reachability state, so an
                // offline phone whose server is also SILENT shows the offline text.
                val line = when {
                    !online -> Strings.t("detail_phone_offline")
                    reach == State.CONNECTING -> Strings.t("detail_connecting")
                    reach == State.NEVER_ANSWERED -> Strings.t("detail_udp_blocked")
                    reach == State.SILENT ->
                        Strings.t("detail_server_silent", Format.ago((now - stats.lastHandshakeMillis) / 1000))
                    else -> Strings.t("detail_server_ok")
                }
                // Offline gets the tertiary colour even when the server is silent, because the
                // online check comes first here too.
                val color = when {
                    !online -> MaterialTheme.colorScheme.tertiary
                    silent -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.primary
                }
                Text(line, color = color, style = MaterialTheme.typography.titleMedium)
                Text(
                    Strings.t("detail_session_data", Format.bytes(stats.rxBytes), Format.bytes(stats.txBytes)),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only the number of gaps returned by handshakeGaps is shown, not their lengths.
                val gaps = DesktopTunnelManager.handshakeGaps(history).size
                Text(
                    if (gaps == 0) Strings.t("detail_stability_ok")
                    else Strings.t("detail_stability_bad", gaps),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(Strings.t("detail_not_connected"), style = MaterialTheme.typography.headlineSmall)
            }
        }
    }
}

@Composable
internal fun SpeedChart(history: List<StatsSample>, modifier: Modifier = Modifier) {
    val down = MaterialTheme.colorScheme.primary
    val upC = MaterialTheme.colorScheme.tertiary
    val grid = MaterialTheme.colorScheme.outlineVariant
    // The chart height always spans at least 1 MB/s. For example, if the busiest sample peaks at
    // 250000, a rate of 250000 reaches only a quarter of the height.
    val last = history.lastOrNull()
    // Plot a fixed 10-minute window ending at the latest sample.
    val start = (last?.atMillis ?: System.currentTimeMillis()) - WINDOW_MILLIS
    // The scale never drops below 1 MB/s.
    val peak = max(1_000_000L, history.maxOfOrNull { maxOf(it.rxRate, it.txRate) } ?: 0L)
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // These are three grid lines at 25%, 50% and 75% of the height.
        for (i in 1..3) {
            drawLine(grid, Offset(0f, h * i / 4), Offset(w, h * i / 4))
        }
        // Download is drawn first, so the more opaque upload area lies on top of it.
        drawPath(area(history, start, w, h, peak) { it.rxRate }, down.copy(alpha = 0.45f))
        drawPath(area(history, start, w, h, peak) { it.txRate }, upC.copy(alpha = 0.6f))
    }
}

/**
 * Filled area under one rate series, scaled against [peak] and closed
 * along the baseline.
 */
private fun area(
    history: List<StatsSample>,
    start: Long,
    w: Float,
    h: Float,
    peak: Long,
    pick: (StatsSample) -> Long,
): Path {
    val path = Path()
    // This leaves a 2-pixel margin at each edge: a zero rate sits at h-2, and a rate equal to peak
    // reaches y=2.
    val baseline = h - 2f
    path.moveTo(0f, baseline)
    var lastX = 0f
    for (s in history) {
        // A sample halfway through the window gets x = w/2, and the latest sample lands at x = w.
        val x = (s.atMillis - start).toFloat() / WINDOW_MILLIS * w
        // Samples before the window are dropped, so the path runs straight from the left baseline
        // to the first sample that is kept.
        if (x < 0f) continue
        val y = baseline - (pick(s).toFloat() / peak) * (h - 4f)
        path.lineTo(x, y)
        lastX = x
    }
    // The outline drops to the baseline under the last plotted point and closes back to (0,
    // baseline). With no visible samples, the area is empty.
    path.lineTo(lastX, baseline)
    path.close()
    return path
}

@Composable
internal fun HandshakeStrip(history: List<StatsSample>, modifier: Modifier = Modifier) {
    val ok = MaterialTheme.colorScheme.primary
    val bad = MaterialTheme.colorScheme.error
    val none = MaterialTheme.colorScheme.surfaceVariant
    val last = history.lastOrNull()
    val start = (last?.atMillis ?: System.currentTimeMillis()) - WINDOW_MILLIS
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The whole strip starts as the no-link colour, and each sample then paints its own bar
        // over it.
        drawRect(none) // whole window is "no link" until samples arrive
        for (s in history) {
            val x = (s.atMillis - start).toFloat() / WINDOW_MILLIS * w
            if (x < 0f) continue
            // A zero handshake time means no handshake has happened yet, so it counts as silent
            // just like a stale one.
            val silent = s.lastHandshakeMillis == 0L ||
                s.atMillis - s.lastHandshakeMillis > SILENT_AFTER
            // Each bar is w/600 wide but never narrower than 1 pixel, so bars stay visible on a
            // narrow canvas.
            drawRect(
                color = if (silent) bad else ok,
                topLeft = Offset(x, 0f),
                size = Size(max(w / 600f, 1f), h),
            )
        }
    }
}
