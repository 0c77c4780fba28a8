/*
 * Renders the desktop form for editing a connection's endpoint, MTU, DNS resolvers and search
 * domains. The caller owns every field through MutableState and passes in the validity flags, so
 * this code only shows and edits values and never validates them. The DNS fields stay disabled
 * until the unlock switch is on. Save hands the trimmed endpoint, the parsed MTU and one merged
 * DNS list to onSave.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import swiss.cybetower.connect.core.Dns
import swiss.cybetower.connect.desktop.Strings

/**
 * The four Ok flags only colour fields and gate Save. The caller must recompute them from the same
 * states after each edit, or errors and the button state fall out of step with the text.
 */
@Composable
private fun ColumnScope.editCardContent(
    epOk: Boolean,
    mtuOk: Boolean,
    serversOk: Boolean,
    outside: List<String>,
    searchOk: Boolean,
    onSave: (String, Int?, List<String>) -> Unit,
    endpointState: MutableState<String>,
    mtuState: MutableState<String>,
    dnsUnlockedState: MutableState<Boolean>,
    serversState: MutableState<String>,
    searchState: MutableState<String>
) {
    // Delegating to the passed MutableState makes each assignment below write straight into the
    // caller's state, which lets the caller see edits and recompute the flags.
    var endpoint by endpointState
    var mtu by mtuState
    var dnsUnlocked by dnsUnlockedState
    var servers by serversState
    var search by searchState
 Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(Strings.t("edit_title"), style = MaterialTheme.typography.titleSmall)
                Text(
                    Strings.t("edit_body_desktop"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                OutlinedTextField(
                    endpoint, { endpoint = it },
                    label = { Text("Endpoint") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    isError = !epOk
                )
                // The hint shows the expected range, but only mtuOk decides whether the field is
                // marked as an error.
                OutlinedTextField(
                    mtu, { mtu = it }, label = { Text("MTU") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    isError = !mtuOk,
                    supportingText = { Text("1280 – 1420") }
                )
                // DNS fields are editable only while the switch is on.
                Row(
                    Modifier.fillMaxWidth().clickable { dnsUnlocked = !dnsUnlocked },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        Strings.t("dns_edit_toggle"), style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.weight(1f)
                    )
                    // Tapping the row and flipping the switch both write the same dnsUnlocked
                    // state, so both stay in sync.
                    Switch(dnsUnlocked, { dnsUnlocked = it })
                }
                if (dnsUnlocked) {
                    Text(
                        Strings.t("dns_edit_warning"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // Disabling only blocks typing. The servers text is still sent on save, and its
                // error state still shows while the field is locked.
                OutlinedTextField(
                    servers, { servers = it },
                    label = { Text(Strings.t("dns_resolvers_label")) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    enabled = dnsUnlocked,
                    isError = !serversOk,
                    supportingText = { Text(Strings.t("dns_resolvers_hint")) }
                )
                // One warning line appears per address in outside, so an empty list adds nothing.
                outside.forEach { addr ->
                    Text(
                        Strings.t("dns_outside_routes", addr),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                OutlinedTextField(
                    search, { search = it },
                    label = { Text(Strings.t("dns_search_label")) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    enabled = dnsUnlocked,
                    isError = !searchOk,
                    supportingText = { Text(Strings.t("dns_search_hint")) }
                )
                // Resolver and search tokens are merged into one list. For example, mtu "1400"
                // gives 1400, while "14x0" gives null, because toIntOrNull fails and no exception
                // is thrown. Save is enabled only when all four flags are true.
                Button(
                    onClick = {
                        onSave(
                            endpoint.trim(), mtu.toIntOrNull(),
                            Dns.splitInput(servers) + Dns.splitInput(search)
                        )
                    },
                    enabled = epOk && mtuOk && serversOk && searchOk,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(Strings.t("action_save")) }
            }
}
