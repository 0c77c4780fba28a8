package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState

/** Saves the edited endpoint, MTU and DNS of a stopped tunnel, then reloads its facts. */
internal suspend fun editTunnel(
    manager: DesktopTunnelManager,
    tn: TunnelItem,
    dns: List<String>,
    mtu: Int?,
    ep: String,
    loadedFacts: MutableState<Map<String, TunnelFacts>>,
) {
    // Only the first peer's endpoint is replaced; with no peers, ep is dropped silently.
    manager.edit(tn.name) { c -> c.copy(iface = c.iface.copy(dns = dns, mtu = mtu), peers = c.peers.mapIndexed { i, p -> if (i == 0) p.copy(endpoint = ep) else p }) }
    // Facts are re-read after the edit and replace any cached entry for that name.
    loadedFacts.value = loadedFacts.value + (tn.name to manager.factsOf(tn.name))
}
