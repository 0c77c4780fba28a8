package swiss.cybetower.connect.desktop

import swiss.cybetower.connect.core.WgConfig

/** Simulated tunnel engine that needs no VPN service and no privileges.
 *  Counters tick while a tunnel is up. */
class FakeBackend : TunnelBackend {
    private val upSince = mutableMapOf<String, Long>()
    /**
     * Returns a copy, so callers never see later up or down changes.
     */
    override fun running(): Set<String> = upSince.keys.toSet()
    override fun up(name: String, config: WgConfig) { upSince[name] = System.currentTimeMillis() }
    override fun down(name: String) { upSince.remove(name) }
    override fun stats(name: String): BackendStats? {
        val t = upSince[name] ?: return null
        val secs = (System.currentTimeMillis() - t) / 1000
        // Counters grow linearly: after 10 s up, 1,200,000 bytes received and 150,000 sent. The
        // handshake time moves back a second per second up, resetting every 120 s.
        return BackendStats(secs * 120_000, secs * 15_000, System.currentTimeMillis() - (secs % 120) * 1000)
    }

    override fun available(): Boolean = true
}
