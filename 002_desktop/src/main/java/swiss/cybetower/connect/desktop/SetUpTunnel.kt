/*
 * Brings a tunnel up or down through the backend, marking it WORKING first and calling
 * refreshLocked afterwards on both success and failure. Going up opens a session and records the
 * interface and peer facts; going down closes the session with the last counters and clears the
 * tunnel's per-name map entries.
 */
package swiss.cybetower.connect.desktop

import kotlinx.coroutines.flow.update
import swiss.cybetower.connect.core.forConnection
import swiss.cybetower.connect.core.store.SessionLog

/** Turn a tunnel on/off, maintaining the connect/disconnect logs and facts. */
internal suspend fun DesktopTunnelManager.setUpTunnel(up: Boolean, name: String) {
    if (up) {
        val wg = store.load(name)
        mark(name, TunnelState.WORKING)
        try {
            backend.up(name, wg.forConnection())
            connectedSince[name] = now()
            sessions.open(name, now(), SessionLog.REASON_USER)
            _facts.update {
                it + (name to TunnelFacts(
                    addresses = wg.iface.addresses,
                    dns = wg.iface.dns,
                    mtu = wg.iface.mtu,
                    peers = wg.peers.map {
                        PeerFacts(
                            publicKey = it.publicKey.toBase64(),
                            endpoint = it.endpoint,
                            allowedIps = it.allowedIps,
                            keepalive = it.persistentKeepalive,
                        )
                    },
                ))
            }
        } catch (e: Throwable) {
            // The refresh runs before the error is rethrown, so a failed start still refreshes; no
            // session or facts were recorded if the backend failed.
            refreshLocked()
            throw e
        }
        refreshLocked()
    } else {
        mark(name, TunnelState.WORKING)
        val stats = backend.stats(name) // grab the final counters before going down
        var failure: Throwable? = null
        try {
            backend.down(name)
        } catch (e: Throwable) {
            failure = e
        }
        // The session is closed even if down failed; null stats record 0 received and 0 sent
        // bytes.
        sessions.update(name, stats?.rxBytes ?: 0, stats?.txBytes ?: 0, now(), SessionLog.REASON_USER)
        connectedSince.remove(name)
        serverSilentSince.remove(name)
        _stats.update { it - name }
        _history.update { it - name }
        _facts.update { it - name }
        refreshLocked()
        // A down failure surfaces only after all cleanup and the refresh have run.
        failure?.let { throw it }
    }
}
