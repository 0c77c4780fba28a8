/*
 * Renders a card of tunnel details for the desktop UI from optional facts, optional live stats and
 * a list of rate samples, with every label resolved through Strings.t. Without facts it shows only
 * a not-connected message; otherwise it lists addresses, DNS entries split by Dns.isServer, MTU,
 * per-peer settings, last handshake time and peak rates. Two private composables each show either
 * a hint or an invalid-input message depending on a boolean.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import swiss.cybetower.connect.core.Dns
import swiss.cybetower.connect.core.Format
import swiss.cybetower.connect.desktop.StatsSample
import swiss.cybetower.connect.desktop.Strings
import swiss.cybetower.connect.desktop.TunnelFacts
import swiss.cybetower.connect.desktop.TunnelStats

/* ------------------------------------------------------------------------- */
/* Technical card                                                            */
/* ------------------------------------------------------------------------- */

/**
 * Technical facts card, built from the connected tunnel's [facts], live [stats] and the rate [history].
 */
@Composable
internal fun TechnicalCard(
    stats: TunnelStats?,
    history: List<StatsSample>,
    facts: TunnelFacts?,
) {
    Card {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Null facts hide everything else, even when stats and history are present.
            if (facts == null) {
                Text(Strings.t("detail_not_connected"), style = MaterialTheme.typography.bodySmall)
            } else {
                Fact(Strings.t("fact_addresses"), facts.addresses.joinToString())
                // Each DNS entry lands in exactly one of the two rows, and a row is left out when
                // its list is empty, so a list holding only servers shows no search row.
                facts.dns.filter { Dns.isServer(it) }.takeIf { it.isNotEmpty() }?.let {
                    Fact(Strings.t("fact_dns"), it.joinToString())
                }
                facts.dns.filterNot { Dns.isServer(it) }.takeIf { it.isNotEmpty() }?.let {
                    Fact(Strings.t("fact_dns_search"), it.joinToString())
                }
                // A null MTU is shown as the literal "auto".
                Fact(Strings.t("fact_mtu"), facts.mtu?.toString() ?: "auto")
                // Each peer adds four rows, and only the first 12 characters of its public key are
                // shown, followed by an ellipsis.
                facts.peers.forEach { peer ->
                    Fact(Strings.t("fact_peer_key"), peer.publicKey.take(12) + "…")
                    Fact(Strings.t("fact_endpoint"), peer.endpoint ?: "-")
                    Fact(Strings.t("fact_allowed"), peer.allowedIps.joinToString())
                    Fact(Strings.t("fact_keepalive"), peer.keepalive?.let { "$it s" } ?: "-")
                }
                // Null stats drop the handshake row entirely rather than showing a dash.
                stats?.let {
                    Fact(
                        Strings.t("fact_last_handshake"),
                        if (it.lastHandshakeMillis > 0) {
                            // Only positive millis are formatted, as a time of day without the
                            // date; zero shows "-".
                            DateFormat.getTimeInstance().format(Date(it.lastHandshakeMillis))
                        } else {
                            "-"
                        },
                    )
                }
                // The emptiness check is needed because maxOf throws on an empty list; the two
                // maxima are taken separately, so they may come from different samples.
                if (history.isNotEmpty()) {
                    Text(
                        Strings.t(
                            "fact_peak",
                            Format.bitrate(history.maxOf { it.rxRate }),
                            Format.bitrate(history.maxOf { it.txRate }),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/* ------------------------------------------------------------------------- */
/* Editable config                                                           */
/* ------------------------------------------------------------------------- */

@Composable
private fun DnsSearchHint(ok: Boolean) {
    // True selects the hint key and false the invalid key.
    Text(
        Strings.t(if (ok) "dns_search_hint" else "dns_search_invalid"),
    )
}

@Composable
private fun DnsServersHint(ok: Boolean) {
    // Same selection as the search hint, using the server keys.
    Text(
        Strings.t(if (ok) "dns_servers_hint" else "dns_servers_invalid"),
    )
}
