/*
 * Renders a form for editing a tunnel's endpoint, MTU, DNS servers and search domains, plus a
 * small label/value row. The field text is seeded once from TunnelFacts. Each recomposition then
 * re-derives every validity flag from the current text, and those flags drive both the error
 * styling and whether Save is enabled. Save hands the caller the trimmed endpoint, the MTU as an
 * Int or null, and the server entries followed by the search entries in one list.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import swiss.cybetower.connect.core.Dns
import swiss.cybetower.connect.desktop.TunnelFacts

/**
 * The tunnel's editable settings: endpoint and MTU are validated; resolver
 * *servers* are locked behind an explicit warning until the user confirms it.
 * Save is disabled until every field is valid and no server would be reached
 * outside the tunnel.
 */
@Composable
internal fun EditCard(f: TunnelFacts, onSave: (endpoint: String, mtu: Int?, dns: List<String>) -> Unit) {
    // remember has no key, so these fields are seeded only on first composition and keep their
    // text if a later f is passed. The endpoint comes from the first peer alone; with no peers it
    // starts empty and fails epOk.
    var endpoint by remember { mutableStateOf(f.peers.firstOrNull()?.endpoint.orEmpty()) }
    var mtu by remember { mutableStateOf(f.mtu?.toString().orEmpty()) }
    var dnsUnlocked by remember { mutableStateOf(false) }
    // f.dns is partitioned by Dns.isServer: passing entries go to servers and the rest go to
    // search, so Save rejoins the two halves into a single dns list.
    var servers by remember {
        mutableStateOf(f.dns.filter { Dns.isServer(it) }.joinToString(", "))
    }
    var search by remember {
        mutableStateOf(f.dns.filterNot { Dns.isServer(it) }.joinToString(", "))
    }
    val serversOk = Dns.splitInput(servers).all(Dns::isServer)
    val searchOk = Dns.splitInput(search).all(Dns::isSearchDomain)
    // outside is computed only when every server entry parses; otherwise it stays empty, so the
    // clear-text warning never shows for malformed input. serversOk already blocks Save in that
    // case. Routes from all peers are pooled.
    val outside = if (serversOk)
        Dns.outsideRoutes(Dns.splitInput(servers), f.peers.flatMap { it.allowedIps }) else emptyList()
    // Group 2 is the port; at most five digits always fits an Int. For example, "vpn.host:51820"
    // yields 51820, which is valid. "vpn.host:70000" matches the pattern but fails the range
    // check, and "[fe80::1]:0" also fails.
    val epOk = Regex("^([A-Za-z0-9.-]+|\\[[0-9A-Fa-f:]+\\]):([0-9]{1,5})$")
        .matchEntire(endpoint.trim())?.groupValues?.get(2)?.toInt()?.let { it in 1..65535 } ?: false
    // A blank MTU is accepted and later saved as null. "1420" passes, while "500" or "abc" fail.
    val mtuOk = mtu.isBlank() || (mtu.toIntOrNull()?.let { it in 576..65535 } == true)

    Card(Modifier.fillMaxWidth()) {
        // These lists are re-parsed on every composition, and the Save lambda captures the values
        // from the latest one.
        val parsedServers = Dns.splitInput(servers)
        val parsedSearch = Dns.splitInput(search)
        val canSave = epOk && mtuOk && serversOk && outside.isEmpty() && searchOk

        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Edit tunnel", style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(value = endpoint, onValueChange = { endpoint = it },
                label = { Text("Endpoint (host:port)") }, isError = !epOk,
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            OutlinedTextField(value = mtu, onValueChange = { mtu = it },
                label = { Text("MTU (576–65535)") }, isError = !mtuOk,
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))

            // DNS servers stay hidden until the user accepts the warning.
            if (dnsUnlocked) {
                OutlinedTextField(value = servers, onValueChange = { servers = it },
                    label = { Text("DNS servers (comma-separated)") },
                    isError = !serversOk,
                    supportingText = { if (!serversOk)
                        Text("Put match domains in Search domains, not here") },
                    singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            } else {
                Card(Modifier.fillMaxWidth().padding(top = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Column(Modifier.padding(12.dp)) {
                        // When servers is blank, the extra sentence replaces the unlock button
                        // below, so this form offers no way to add servers to a config that has
                        // none.
                        Text("The tunnel's DNS servers are hidden because changing them" +
                            " changes where your name lookups go." +
                            (if (servers.isNotBlank()) "" else
                                " (This config has no DNS line, so it uses its platform's resolver.)"),
                            style = MaterialTheme.typography.bodySmall)
                        if (servers.isNotBlank())
                            OutlinedButton(onClick = { dnsUnlocked = true }, modifier = Modifier.padding(top = 8.dp)) {
                                Text("Edit DNS servers (I understand)")
                            }
                    }
                }
            }

            OutlinedTextField(value = search, onValueChange = { search = it },
                label = { Text("Search domains (optional, sorted to the tunnel)") },
                isError = !searchOk, supportingText = { if (!searchOk) Text("Only domain names belong in search domains") },
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))

            // Lists the server entries that Dns.outsideRoutes returned, which are exactly what
            // keeps canSave false.
            if (outside.isNotEmpty())
                Text("These servers are reached outside the tunnel, so querying them would send your" +
                    " DNS traffic in the clear: ${outside.joinToString(", ")}",
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp))

            // A blank or non-numeric MTU becomes null here. Servers come first in the combined
            // list, and search domains follow.
            Button(onClick = { onSave(endpoint.trim(), mtu.toIntOrNull(), parsedServers + parsedSearch) },
                enabled = canSave, modifier = Modifier.padding(top = 8.dp).fillMaxWidth()) {
                Text("Save & restart tunnel")
            }
        }
    }
}

/**
 * Lays out a muted label and its value on one top-aligned row, with 12dp between them.
 */
@Composable
internal fun Fact(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(label, style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(end = 12.dp))
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}
