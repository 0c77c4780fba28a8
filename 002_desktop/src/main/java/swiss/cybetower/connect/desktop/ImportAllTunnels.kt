/*
 * Restores a backup by saving each tunnel under a free name and copying its logs there, then
 * merging logs without a tunnel entry into same-named local tunnels; returns all names touched.
 */
package swiss.cybetower.connect.desktop

import swiss.cybetower.connect.core.TunnelName
import swiss.cybetower.connect.core.WgConfig
import swiss.cybetower.connect.core.backup.BackupPayload

/** Import every tunnel from a backup as NEW tunnels (never overwrites). */
internal suspend fun DesktopTunnelManager.importAllTunnels(payload: BackupPayload): List<String> {
    val created = mutableListOf<String>()
    for (t in payload.tunnels) {
        val wg = WgConfig.parse(t.config)
        var name = TunnelName.fromFileName(t.name)
        var i = 2
        // On collision the base is cut to 12 characters and suffixed: if office exists, try
        // office-2, then office-3 and so on.
        while (store.exists(name)) name = TunnelName.fromFileName(t.name).take(12) + "-" + i++
        store.save(name, wg, protection(t.protected))
        payload.sessions[t.name]?.let { sessions.writeRawLines(name, it) }
        payload.events[t.name]?.let { events.writeRawLines(name, it) }
        created.add(name)
    }
    // Orphan logs for names without a profile: merge if the tunnel exists.
    val logNames = payload.sessions.keys + payload.events.keys
    for (n in logNames - payload.tunnels.map { it.name }.toSet()) {
        if (store.exists(n)) {
            // Existing and imported lines are combined, deduplicated and sorted, so a repeated
            // import adds nothing.
            payload.sessions[n]?.let { sessions.writeRawLines(n, (sessions.rawLines(n) + it).distinct().sorted()) }
            payload.events[n]?.let { events.writeRawLines(n, (events.rawLines(n) + it).distinct().sorted()) }
            created.add(n)
        }
    }
    refreshLocked()
    return created
}
