package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.ln
import swiss.cybetower.connect.core.Format
import swiss.cybetower.connect.desktop.StatsSample
import swiss.cybetower.connect.desktop.TunnelFacts
import swiss.cybetower.connect.desktop.TunnelStats

@Composable
private fun StatusCard(stats: TunnelStats, history: List<StatsSample>, up: Boolean, online: Boolean) {
    // Read once per composition, so the handshake age only moves forward when this card
    // recomposes.
    val now = System.currentTimeMillis()

    Card(Modifier.fillMaxWidth()) {
        // Age in seconds. A handshake value of 0 or less becomes −1, meaning "no handshake yet".
        val hsAge = stats.lastHandshakeSec
            .takeIf { it > 0 }
            ?.let { now / 1000 - it }
            ?: -1L

        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Handshake-Zustand: grün <3 min, gelb <10 min, rot darüber.
            val dot = when {
                // Checked first: a tunnel that is down is red even with a fresh handshake.
                !up -> MaterialTheme.colorScheme.error
                // A −1 age, or any negative age from a handshake later than the local clock, falls
                // through to red.
                hsAge in 0..180 -> MaterialTheme.colorScheme.primary
                hsAge in 181..600 -> MaterialTheme.colorScheme.tertiary
                else -> MaterialTheme.colorScheme.error
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(11.dp)
                        .background(dot, CircleShape)
                )
                Spacer(Modifier.width(10.dp))

                Column(Modifier.weight(1f)) {
                    Text(
                        if (up) "Verbunden" else "Getrennt",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        when {
                            // Unreachable wins over "no data", even when a handshake age is known.
                            !online -> "Endpoint nicht erreichbar"
                            hsAge < 0 -> "noch keine Daten"
                            else -> "Handshake vor ${Format.duration(hsAge)}"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Zahlen-Grid: RTT · Durchsatz · Verbindungsdauer · Daten.
            Row(Modifier.fillMaxWidth()) {
                StatCell("RTT", Format.ms(stats.rttMs), Modifier.weight(1f))
                StatCell(
                    "↓ ${Format.bitrate(stats.rxRate)}",
                    "↑ ${Format.bitrate(stats.txRate)}",
                    Modifier.weight(1f),
                )
            }
            Row(Modifier.fillMaxWidth()) {
                StatCell(
                    "Verbunden seit",
                    Format.duration(stats.connectedSec),
                    Modifier.weight(1f),
                )
                StatCell(
                    "↓ ${Format.bytes(stats.rxBytes)}",
                    "↑ ${Format.bytes(stats.txBytes)}",
                    Modifier.weight(1f),
                )
            }

            SpeedChart(history, Modifier.fillMaxWidth().height(96.dp))
            HandshakeStrip(history, Modifier.fillMaxWidth().height(14.dp))
        }
    }
}

@Composable
private fun StatCell(label: String, value: String, modifier: Modifier) {
    Column(modifier) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Gemeinsame Zeitachse für Chart + Leiste: die letzten 10 Minuten. */
private const val WINDOW_MS = 600_000L

@Composable
private fun SpeedChart(history: List<StatsSample>, modifier: Modifier) {
    val down = MaterialTheme.colorScheme.primary
    val up = MaterialTheme.colorScheme.tertiary
    val grid = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
    // History must not be empty: maxOf and last() throw on an empty list. Clamping to 1 keeps the
    // log denominator at ln 2 or more, so it is never zero.
    val peak = history.maxOf { maxOf(it.rxRate, it.txRate) }.coerceAtLeast(1)
    val end = history.last().atMillis
    val start = end - WINDOW_MS

    Canvas(modifier) {
        // Logarithmische Skalierung: log(1+v)/log(1+peak) — kleine Rates bleiben
        // lesbar, ein Ausreißer flacht den Rest nicht ab.
        val denom = ln(1.0 + peak)

        // Maps the 10-minute window onto the width. The last sample is always at the right edge;
        // samples older than start get negative x and fall off the canvas.
        fun x(ts: Long) = ((ts - start).toFloat() / WINDOW_MS) * size.width
        // Log scale, bottom is 0 and top is peak. Example: peak 1,000,000 gives denom ≈ 13.8, so v
        // = 1,000 (ln ≈ 6.9) lands at half height.
        fun y(v: Long) = size.height - ((ln(1.0 + v) / denom).toFloat() * size.height)

        // Drei Referenz-Linien.
        repeat(3) { i ->
            val gy = size.height * i / 2f
            // Lines sit at top, middle and bottom. On the log scale the middle means about
            // sqrt(1+peak)−1, e.g. about 1,000 for a peak of 1,000,000, not half the peak.
            drawLine(grid, Offset(0f, gy), Offset(size.width, gy))
        }

        fun line(color: Color, value: (StatsSample) -> Long) {
            val path = Path()
            var started = false
            var lastX = 0f
            history.forEach { s ->
                val sx = x(s.atMillis)
                val sy = y(value(s))
                if (!started) {
                    drawCircle(color, 2.dp.toPx(), Offset(sx, sy)) // Startpunkt
                    path.moveTo(sx, sy)
                    started = true
                } else path.lineTo(sx, sy)
                // Remembered so the "now" dot sits on the last drawn point, which is always the
                // right edge.
                lastX = sx
            }
            // False only when history is empty.
            if (started) {
                drawPath(
                    path,
                    color,
                    style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round),
                )
                // Stand-Punkt am rechten Rand: "das ist JETZT".
                history.lastOrNull()?.let { s ->
                    drawCircle(color, 2.5.dp.toPx(), Offset(lastX, y(value(s))))
                }
            }
        }

        // Rx zuerst, Tx darüber.
        line(down) { it.rxRate }
        // Drawn second, so Tx lies over Rx where they overlap.
        line(up) { it.txRate }
    }

    // Beschriftung: Spitze, Stand und Richtungen.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            "↓ ${Format.bitrate(history.last().rxRate)}",
            color = down,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            "max ${Format.bitrate(peak)}",
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            "↑ ${Format.bitrate(history.last().txRate)}",
            color = up,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Handshake-Verlauf: 60 Blöcke über die Zeitachse. Grün, wenn der
 * WireGuard-Handshake der jeweiligen Probe frisch war (<3 min), Rot bei
 * älterem, Grau bei „noch kein Handshake".
 */
@Composable
private fun HandshakeStrip(history: List<StatsSample>, modifier: Modifier) {
    val fresh = MaterialTheme.colorScheme.primary
    val dead = MaterialTheme.colorScheme.error
    val none = MaterialTheme.colorScheme.surfaceVariant
    // Unlike SpeedChart, an empty history draws nothing instead of throwing.
    val end = history.lastOrNull()?.atMillis ?: return
    val start = end - WINDOW_MS

    Canvas(modifier) {
        // 60 buckets over 600 s gives 10 s each. Each samples at its centre, e.g. bucket 0 at
        // start + 5,000 ms. Blocks take 80 % of the slot and leave a gap.
        val buckets = 60
        val slot = size.width / buckets
        val w = slot * 0.8f
        // Buckets before the first sample stay blank, not grey.
        repeat(buckets) { i ->
            val ts = (start + (i + 0.5) / buckets * WINDOW_MS).toLong()
            // Letzte Probe bis zu diesem Zeitpunkt.
            val s = history.lastOrNull { it.atMillis <= ts } ?: return@repeat
            // Age is measured at the sample's own time, not now, so older blocks keep their
            // colour. The 180 s limit matches the green dot. Any age over 180 turns red, with no
            // yellow step.
            val age = if (s.handshakeSec <= 0) null else (s.atMillis / 1000) - s.handshakeSec
            val color = when {
                age == null -> none
                age <= 180 -> fresh
                else -> dead
            }
            drawRect(
                color,
                topLeft = Offset(i * slot, 0f),
                size = androidx.compose.ui.geometry.Size(w, size.height),
            )
        }
    }
}

@Composable
private fun TechnicalCard(
    stats: TunnelStats,
    history: List<StatsSample>,
    facts: TunnelFacts,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "Technik",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            // Bedeutung vor Abkürzung: jeder Wert trägt sein Wörterbuch-Wort.
            facts.forEach { (label, gloss, value) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    GlossaryTerm(label, gloss)
                    Spacer(Modifier.weight(1f))
                    Text(
                        value,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.End,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "RTT ${Format.ms(stats.rttMs)} · ${history.size} Proben",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
