package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import swiss.cybetower.connect.desktop.StatsSample
import swiss.cybetower.connect.desktop.Strings

@Composable
fun DetailScreen(
    tunnel: TunnelInfo,
    result: EappResult?,
    detail: EappDetail?,
    uptime: Long?,
    busy: Boolean,
    up: Boolean,
    history: List<StatsSample>,
    error: String?,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onConfig: (Boolean) -> Unit,
    onDns: (String) -> Unit,
    onRemove: () -> Unit,
    onRename: (String) -> Unit,
    onSaveEndpoint: (String, Int?, List<String>) -> Unit,
    onBack: () -> Unit,
) {
    var testingDns by remember { mutableStateOf(false) }
    var technical by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var selectedDay by remember { mutableStateOf<Long?>(null) }
    var copied by remember { mutableStateOf(false) }
    // Without a remember key, this is seeded only once from tunnel.name and does not follow later
    // changes.
    var name by remember { mutableStateOf(tunnel.name) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { Text(Strings.t("back")) }
        if (renaming) {
            OutlinedTextField(
                value = name,
                onValueChange = { v -> name = v },
                label = { Text(Strings.t("tunnel_name")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().widthIn(max = 400.dp),
            )
            // The name is handed over untrimmed. The field closes before the callback runs.
            Button(onClick = {
                renaming = false
                onRename(name)
            }) { Text(Strings.t("save")) }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().widthIn(max = 1000.dp).height(spacing.xxxl),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.sm),
            ) {
                Text(tunnel.name, style = MaterialTheme.typography.headlineSmall)
                TextButton(onClick = { renaming = true }) {
                    Icon(Icons.Outlined.Edit, contentDescription = Strings.t("rename"))
                    Text(Strings.t("rename"))
                }
            }
        }
        // Disabled while busy, so a second connect or disconnect cannot start before the first one
        // finishes.
        Button(onClick = { if (up) onDown() else onUp() }, enabled = !busy) {
            Text(Strings.t(if (up) "disconnect" else "connect"))
        }
        when {
            result == null -> Text(
                Strings.t("no_config_file"),
                color = MaterialTheme.colorScheme.error,
            )
            // Details and the chart appear only when the config loaded without an error.
            result.error != null -> Text(
                result.error!!,
                color = MaterialTheme.colorScheme.error,
            )
            else -> {
                // detail may be null even for a good result, in which case the endpoint card is
                // omitted.
                detail?.let { d ->
                    ValueCard(Strings.t("endpoint")) {
                        if (editing) {
                            // The editor sees only the first peer's endpoint. Any other peers are
                            // not shown.
                            EditCard(
                                initialEndpoint = d.peers.firstOrNull()?.endpoint?.raw,
                                interfaceMtu = d.mtu,
                                interfaceDns = d.dns,
                                onSave = { ep, mtu, dns ->
                                    editing = false
                                    onSaveEndpoint(ep, mtu, dns)
                                },
                                onCancel = { editing = false },
                            )
                        } else {
                            val peer = d.peers.firstOrNull()
                            WgRow(Strings.t("endpoint"), peer?.endpoint?.raw ?: Strings.t("none_dash"), mono = true)
                            if (d.mtu != null) WgRow(Strings.t("mtu"), "${d.mtu}")
                            if (d.dns.isNotEmpty()) WgRow(Strings.t("tunnel_dns"), d.dns.joinToString(", "))
                            Button(onClick = { editing = true }) {
                                Text(Strings.t("edit"))
                            }
                        }
                    }
                }
                // Traffic history is charted only while the tunnel is up.
                if (up) {
                    Card(Modifier.padding(vertical = spacing.xs)) {
                        Column(Modifier.padding(16.dp)) {
                            Text(Strings.t("chart_title"), style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.height(8.dp))
                            // SpeedChart calls history.last(), which throws on an empty list, and
                            // one point draws no line. Two samples are the minimum.
                            if (history.size < 2) {
                                Text(Strings.t("chart_empty"), style = MaterialTheme.typography.bodySmall)
                            } else {
                                SpeedChart(history, modifier = Modifier.fillMaxWidth().height(140.dp))
                            }
                            Spacer(Modifier.height(8.dp))
                            Text(Strings.t("handshakes_title"), style = MaterialTheme.typography.labelMedium)
                            // The handshake strip is shown even when there are too few samples for
                            // the chart.
                            HandshakeStrip(history, Modifier.fillMaxWidth().height(14.dp))
                        }
                    }
                }
            }
        }
        error?.let { e -> Text(e, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun SpeedChart(history: List<StatsSample>, modifier: Modifier) {
    val rxColor = MaterialTheme.colorScheme.primary
    val txColor = MaterialTheme.colorScheme.tertiary
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // The window ends at the newest sample and spans ten minutes (600,000 ms). If the last
        // sample is at 1,000,000, start is 400,000, and a sample at 700,000 lands at x = 300,000 /
        // 600,000 * w = w / 2.
        val start = history.last().atMillis - 600_000L
        // The floor of 1 keeps the division below from dividing by zero when every rate is zero.
        // Both series share this peak, so their heights compare directly.
        val peak = maxOf(1L, history.maxOf { maxOf(it.rxBps, it.txBps) })

        // Filled area under one series; the x axis spans ten minutes from start.
        fun area(start: Long, w: Float, h: Float, peak: Long, pick: (StatsSample) -> Long): Path {
            val p = Path()
            var first = true
            for (s in history) {
                // Samples older than the window clamp to x = 0 and stack on the left edge instead
                // of being dropped.
                val x = ((s.atMillis - start).toFloat() / 600_000L * w).coerceIn(0f, w)
                // Canvas y grows downward, so a rate equal to peak reaches the top (y = 0) and a
                // zero rate sits on the baseline h.
                val y = h - pick(s).toFloat() / peak * h
                if (first) {
                    // Starting on the baseline lets the closed path fill down to the x axis.
                    p.moveTo(x, h)
                    p.lineTo(x, y)
                    first = false
                } else {
                    p.lineTo(x, y)
                }
            }
            // This is always x = w, because start is exactly ten minutes before the last sample.
            // Dropping to the baseline there closes the fill.
            p.lineTo(((history.last().atMillis - start).toFloat() / 600_000L * w).coerceIn(0f, w), h)
            p.close()
            return p
        }

        // Receive is drawn first and transmit over it. The alpha keeps overlapping areas visible.
        drawPath(area(start, w, h, peak) { it.rxBps }, rxColor.copy(alpha = 0.35f))
        drawPath(area(start, w, h, peak) { it.txBps }, txColor.copy(alpha = 0.35f))
    }
}

@Composable
private fun EditCard(
    initialEndpoint: String?,
    interfaceMtu: Int?,
    interfaceDns: List<String>,
    onSave: (String, Int?, List<String>) -> Unit,
    onCancel: () -> Unit,
) {
    // These fields are seeded only when the card enters composition. Closing and reopening the
    // editor reloads them from the current detail.
    var endpoint by remember { mutableStateOf(initialEndpoint.orEmpty()) }
    var mtu by remember { mutableStateOf(interfaceMtu?.toString().orEmpty()) }
    var dnsUnlocked by remember { mutableStateOf(false) }
    var servers by remember { mutableStateOf(interfaceDns.joinToString(", ")) }
    var search by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(spacing.sm)) {
        OutlinedTextField(
            value = endpoint,
            onValueChange = { endpoint = it },
            label = { Text(Strings.t("endpoint")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = mtu,
            onValueChange = { mtu = it },
            label = { Text(Strings.t("mtu")) },
            singleLine = true,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = dnsUnlocked, onCheckedChange = { dnsUnlocked = it })
            Text(Strings.t("tunnel_dns"))
        }
        // DNS servers and search domains are only editable once unlocked.
        if (dnsUnlocked) {
            OutlinedTextField(
                value = servers,
                onValueChange = { servers = it },
                label = { Text(Strings.t("dns_servers")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                label = { Text(Strings.t("dns_search")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(spacing.sm)) {
            // When unlocked, servers and search domains merge into one list. Blank entries are
            // removed, but duplicates are kept. When locked, the original list passes through
            // unchanged.
            Button(onClick = {
                val dns = if (dnsUnlocked) {
                    (servers.split(',') + search.split(',')).map { it.trim() }.filter { it.isNotEmpty() }
                } else {
                    interfaceDns
                }
                onSave(endpoint.trim(), mtu.trim().toIntOrNull(), dns)
            }) { Text(Strings.t("save")) }
            TextButton(onClick = onCancel) { Text(Strings.t("cancel")) }
        }
    }
}
