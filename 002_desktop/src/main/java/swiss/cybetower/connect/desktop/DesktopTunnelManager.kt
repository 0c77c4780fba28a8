package swiss.cybetower.connect.desktop

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.Dns
import swiss.cybetower.connect.core.DnsProbe
import swiss.cybetower.connect.core.DnsProbeJvm
import swiss.cybetower.connect.core.Format
import swiss.cybetower.connect.core.Posture
import swiss.cybetower.connect.core.ProfileInfo
import swiss.cybetower.connect.core.Reachability
import swiss.cybetower.connect.core.WgConfig
import swiss.cybetower.connect.core.backup.BackupPayload
import swiss.cybetower.connect.core.dnsServers
import swiss.cybetower.connect.core.store.EventLog
import swiss.cybetower.connect.core.store.Protection
import swiss.cybetower.connect.core.store.Session
import swiss.cybetower.connect.core.store.SessionLog
import swiss.cybetower.connect.core.store.TunnelEvent
import swiss.cybetower.connect.core.store.TunnelStore

/**
 * Every tunnel operation the UI can ask for, behind one mutex so an import
 * can never race a delete.
 */
class DesktopTunnelManager(
    internal val backend: TunnelBackend,
    internal val store: TunnelStore,
    internal val sessions: SessionLog,
    internal val events: EventLog,
    /** Seconds — read fresh each time a protection is set. */
    private val authTimeout: () -> Int,
    /** History older than this is pruned on every refresh; 0 keeps it forever. */
    private val retentionDays: () -> Int = { 0 },
) {

    private val lock = Mutex()

    private val _tunnels = MutableStateFlow<List<TunnelItem>>(emptyList())
    val tunnels: StateFlow<List<TunnelItem>> = _tunnels.asStateFlow()

    internal val _stats = MutableStateFlow<Map<String, TunnelStats>>(emptyMap())
    val stats: StateFlow<Map<String, TunnelStats>> = _stats.asStateFlow()

    /** Rolling series per tunnel, for the stats window's live graph. */
    internal val _history = MutableStateFlow<Map<String, List<StatsSample>>>(emptyMap())
    val history: StateFlow<Map<String, List<StatsSample>>> = _history.asStateFlow()
    private val _sessions = MutableStateFlow<Map<String, List<Session>>>(emptyMap())
    val sessionHistory: StateFlow<Map<String, List<Session>>> = _sessions.asStateFlow()

    private val _events = MutableStateFlow<Map<String, List<TunnelEvent>>>(emptyMap())
    val eventHistory: StateFlow<Map<String, List<TunnelEvent>>> = _events.asStateFlow()

    /**
     * Static detail of a tunnel (addresses, dns, mtu, peers) for the details
     * pane. Entries of tunnels that are no longer running are dropped.
     */
    internal val _facts = MutableStateFlow<Map<String, TunnelFacts>>(emptyMap())
    val facts: StateFlow<Map<String, TunnelFacts>> = _facts.asStateFlow()

    /** When each tunnel was first sampled running, epoch ms — survives stats gaps. */
    internal val connectedSince = mutableMapOf<String, Long>()
    /** When the SERVER fell silent (handshakes stopped) — while the network is
     *  up. That is the signal worth recording, not a periodic ping failure. */
    internal val serverSilentSince = mutableMapOf<String, Long>()
    private var netLostAt = 0L
    /** Last session checkpoint write, so a crash loses at most ~a minute. */
    private var lastSessionWrite = 0L

    /**
     * DNS test results per tunnel — kept OUT of the stats flow so a sampling
     * tick never erases them. Absent keys mean "no current result".
     */
    private val _dnsTests = MutableStateFlow<Map<String, List<DnsProbe.Result>>>(emptyMap())
    val dnsTests: StateFlow<Map<String, List<DnsProbe.Result>>> = _dnsTests.asStateFlow()

    /** The tunnel manager's clock — replaceable so time can be driven from outside. */
    var now: () -> Long = { System.currentTimeMillis() }

    /**
     * The last posture report, set from outside. Read by [report] so the
     * report carries what the machine actually is.
     */
    @Volatile var lastPosture: Posture.Report? = null

    suspend fun refresh() = lock.withLock { refreshLocked() }

    internal suspend fun refreshLocked(): Unit = withContext(Dispatchers.IO) {
        val running = backend.running()
        val names = store.names()
        // Prune once per refresh — cheap, and keeps long-lived installs tidy.
        val keep = retentionDays()
        if (keep > 0) {
            // The product is a Long because of 86_400_000L, so a large day count does not overflow
            // Int. For example, 30 days gives 2_592_000_000 ms.
            val cutoff = now() - keep * 86_400_000L
            names.forEach { n -> sessions.prune(n, cutoff); events.prune(n, cutoff) }
        }
        // One unreadable profile must not blank out the whole list — skip it
        // and let the user delete it rather than hide every tunnel with it.
        _tunnels.value = names.mapNotNull { name ->
            runCatching { store.meta(name) }.getOrNull()?.let { meta ->
                TunnelItem(
                    name,
                    if (name in running) TunnelState.UP else TunnelState.DOWN,
                    meta.fullTunnel,
                    meta.protection.protected,
                )
            }
        }
        // History can pre-exist a manager instance.
        _sessions.value = names.associateWith { sessions.list(it) }
        _events.value = names.associateWith { events.list(it) }
        // Facts for running tunnels; drop them for the ones that went down.
        _facts.update { f -> f.filterKeys { it in running } }
    }

    // ---- import ------------------------------------------------------------

    /** Import a profile; returns the name it was stored under. */
    suspend fun import(fileName: String, text: String, protect: Boolean): String {
        val info = ProfileInfo.parse(text)
        // Same peer already exists -> this is a renewal, not a new tunnel.
        // Replacing the profile out from under a live kernel tunnel changes
        // nothing: the OLD keys key the handshake, so the tunnel stays up on
        // dead crypto until something restarts it. Hence: take it down here.
        val existing = store.findByPeer(info?.peerId)
        // This check runs outside the lock, so the tunnel can change state between it and the
        // import below.
        val running = existing != null && existing in backend.running()
        // Taking the tunnel down goes through setUp, which takes the lock itself; it has to finish
        // before importLocked asks for the lock again.
        if (running) setUp(existing!!, false)
        return importLocked(fileName, text, protect)
    }

    // This takes the lock itself, so it must not be called while the lock is already held: Mutex
    // is not reentrant and a nested withLock would never return.
    private suspend fun importLocked(fileName: String, text: String, protect: Boolean): String =
        lock.withLock {
            withContext(Dispatchers.IO) {
                val name = store.import(fileName, text, protection(protect))
                refreshLocked()
                name
            }
        }

    // ---- up / down ----------------------------------------------------------

    suspend fun setUp(name: String, up: Boolean): Unit = lock.withLock {
        withContext(Dispatchers.IO) {
            setUpTunnel(up, name)
            if (!up) {
                _dnsTests.update { it - name }
            }
        }
    }

    // ---- protection -----------------------------------------------------------

    /**
     * Change one tunnel's protection LIVE: flip the marker and re-seal the
     * stored copy (see [TunnelStore.reseal]).
     *
     * This must NOT go through [edit]: an operator enabling protection on an
     * existing tunnel would otherwise be told it is refused while running.
     */
    suspend fun setProtection(name: String, required: Boolean): Unit = lock.withLock {
        withContext(Dispatchers.IO) {
            // The timeout is read when this runs, so a changed setting applies the next time
            // protection is set.
            store.reseal(name, protection(required))
            refreshLocked() // the card's badge reads meta, not the flow — say so explicitly
        }
    }

    // ---- maintenance ----------------------------------------------------------

    suspend fun rename(old: String, new: String): Unit = lock.withLock {
        withContext(Dispatchers.IO) {
            renameTunnel(new, old)
        }
    }

    suspend fun delete(name: String): Unit = lock.withLock {
        withContext(Dispatchers.IO) {
            // Kill first: the profile outlives its process; the reverse order
            // strands a running kernel tunnel with no file behind it.
            if (name in backend.running()) backend.down(name)
            store.delete(name)
            sessions.delete(name)
            events.delete(name)
            refreshLocked()
        }
    }

    // ---- network events -------------------------------------------------------

    /**
     * The OS connectivity signal. When the network itself is gone, every ping
     * failure is expected and logging it would drown the real events — so ONE
     * pair of entries (with the outage duration) is written instead.
     */
    suspend fun onNetworkChanged(available: Boolean): Unit = lock.withLock {
        withContext(Dispatchers.IO) {
            val nowMs = now()
            val active = backend.running()
            // Only the first loss is timestamped, and only the first return after it is logged, so
            // repeated signals in the same direction write nothing.
            if (!available && netLostAt == 0L) {
                netLostAt = nowMs
                active.forEach { events.add(it, TunnelEvent(nowMs, EventLog.NET_LOST)) }
            } else if (available && netLostAt != 0L) {
                val gap = nowMs - netLostAt
                // The gap is the outage length in ms. It is logged only for tunnels running when
                // the network came back.
                active.forEach { events.add(it, TunnelEvent(nowMs, EventLog.NET_BACK, gap)) }
                netLostAt = 0L
            }
            _events.value = store.names().associateWith { events.list(it) }
        }
    }

    // ---- stats ----------------------------------------------------------------

    /** Sample every running tunnel's counters and notice servers that fell silent. */
    suspend fun sampleStats() = lock.withLock { withContext(Dispatchers.IO) {
        val nowMs = now()
        val previous = _stats.value
        var logChanged = false
        val next = mutableMapOf<String, TunnelStats>()
        for (name in backend.running()) {
            // A tunnel whose counters cannot be read is left out of this round, so its stats entry
            // and its graph series disappear until it reads again.
            val raw = backend.stats(name) ?: continue
            // The first-seen-running time, which getOrPut keeps across samples until setUp(down)
            // clears it.
            val connectedAt = connectedSince.getOrPut(name) { nowMs }
            val prev = previous[name]
            // The gap is clamped to at least 1 ms so two samples with the same timestamp never
            // divide by zero; 0 means there is no previous sample.
            val dt = if (prev != null) (nowMs - prev.sampledAt).coerceAtLeast(1) else 0L
            // The PROCESS can be alive while the tunnel has stopped moving
            // packets; handshake silence (over 3 min) is the truth. A
            // server-silent EVENT is recorded only while the network is up —
            // otherwise it is a symptom of a lost network, not of the server.
            val silent = netLostAt == 0L &&
                (if (raw.lastHandshakeMillis > 0) nowMs - raw.lastHandshakeMillis else nowMs - connectedAt) > Reachability.SILENT_AFTER_MILLIS
            val since = serverSilentSince[name]
            if (silent && since == null) {
                serverSilentSince[name] = nowMs
                events.add(name, TunnelEvent(nowMs, EventLog.SERVER_SILENT)); logChanged = true
            }
            if (!silent && since != null) {
                serverSilentSince.remove(name)
                events.add(name, TunnelEvent(nowMs, EventLog.SERVER_BACK, nowMs - since)); logChanged = true
            }
            next[name] = TunnelStats(
                connectedSinceMillis = connectedAt,
                rxBytes = raw.rxBytes,
                txBytes = raw.txBytes,
                // Counters can reset — never show a negative rate for one sample.
                rxRate = if (prev != null && dt > 0) ((raw.rxBytes - prev.rxBytes) * 1000 / dt).coerceAtLeast(0) else 0L,
                txRate = if (prev != null && dt > 0) ((raw.txBytes - prev.txBytes) * 1000 / dt).coerceAtLeast(0) else 0L,
                lastHandshakeMillis = raw.lastHandshakeMillis,
            ).also { it.sampledAt = nowMs }
        }
        _stats.value = next
        if (logChanged) _events.value = store.names().associateWith { events.list(it) }
        // Checkpoint open sessions about once a minute: a power cut must not
        // cost more than that, but the file must not be written on every sample.
        if (nowMs - lastSessionWrite > 60_000) {
            lastSessionWrite = nowMs
            // Only tunnels sampled in this round get checkpointed; a tunnel that is down keeps its
            // last written totals.
            next.forEach { (n, s) -> sessions.update(n, s.rxBytes, s.txBytes) }
        }
        // Feed the rolling series; cap it at 600 samples so a long-running
        // tunnel never grows the flow without bound.
        _history.update { old ->
            next.mapValues { (name, st) ->
                ((old[name].orEmpty()) + StatsSample(nowMs, st.rxRate, st.txRate, st.lastHandshakeMillis)).takeLast(600)
            }
        }
        Unit
    } }

    // ---- backup / restore -------------------------------------------------------

    /** Pack the settings with every tunnel's raw session and event history. */
    suspend fun exportAll(settings: Map<String, String>): BackupPayload = lock.withLock {
        withContext(Dispatchers.IO) {
            val names = store.names()
            BackupPayload(
                createdAtMillis = now(),
                tunnels = emptyList(),
                settings = settings,
                sessions = names.associateWith { sessions.rawLines(it) },
                events = names.associateWith { events.rawLines(it) },
            )
        }
    }

    /**
     * Rewrite a stopped tunnel's config through [transform] and save it under the
     * SAME protection it already had — never [protection], which would
     * recompute it. A running tunnel is refused: editing its config would not
     * touch the live peer.
     */
    suspend fun edit(name: String, transform: (WgConfig) -> WgConfig): Unit = lock.withLock {
        withContext(Dispatchers.IO) {
            // Throws IllegalStateException with the message "running"; nothing is saved when it
            // does.
            check(name !in backend.running()) { "running" }
            val meta = store.meta(name)
            store.save(name, transform(store.load(name)), meta.protection)
            // The tunnel's SHAPE may have changed (dns, addresses) — drop what
            // was derived from the old one.
            _facts.update { it - name }
            _dnsTests.update { it - name }
            refreshLocked()
        }
    }

    // ---- dns tests ---------------------------------------------------------------

    /**
     * Exercise every resolver SERVING this tunnel. The names are read under the
     * lock and the probes run unlocked: probing must not hold up an import.
     */
    suspend fun testDns(name: String): List<DnsProbe.Result> = withContext(Dispatchers.IO) {
        // Only the config read holds the lock; if the tunnel is deleted before the probes finish,
        // the result is still stored under its name.
        val servers = lock.withLock { store.load(name).iface.dnsServers }
        val results = DnsProbeJvm.probeAll(servers)
        _dnsTests.update { it + (name to results) }
        results
    }

    /**
     * Restore a backup.
     *
     * The history lands under the tunnels that exist here (see [importAllTunnels]);
     * a backup carries no tunnel, so none is overwritten.
     *
     * Returns the names whose history was written.
     */
    suspend fun importAll(payload: BackupPayload): List<String> = lock.withLock {
        withContext(Dispatchers.IO) {
            importAllTunnels(payload)
        }
    }

    // ---- details ------------------------------------------------------------------

    /** Static facts the details pane needs, read from the stored config. */
    suspend fun factsOf(name: String): TunnelFacts = lock.withLock {
        withContext(Dispatchers.IO) {
            val wg = store.load(name)
            TunnelFacts(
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
            ).also { f ->
                // Kept for the report while the tunnel runs; a refresh drops it once it is down.
                if (name in backend.running()) _facts.update { it + (name to f) }
            }
        }
    }

    /** The non-secret profile fields of [name], or null when they cannot be read. */
    fun profileOf(name: String): ProfileInfo? =
        runCatching { store.profile(name) }.getOrNull()

    // ---- diagnostics --------------------------------------------------------------

    /** A plain-text report of one tunnel: state, traffic, config facts, checks and recent events. */
    fun report(name: String, appVersion: String): String {
        val st = _stats.value[name]
        val f = _facts.value[name]
        val h = _history.value[name].orEmpty()
        val t = now()
        return buildString {
            append("Acme Tunnel for Windows $appVersion - tunnel report").append('\n')
            append("tunnel: $name").append('\n')
            append("state: ${_tunnels.value.firstOrNull { it.name == name }?.state ?: "?"}").append('\n')
            if (st != null) {
                // Format.duration is given whole seconds, since the millisecond difference is
                // divided by 1000.
                append("connected for: ${Format.duration((t - st.connectedSinceMillis) / 1000)}").append('\n')
                append("rx: ${st.rxBytes} B  tx: ${st.txBytes} B").append('\n')
                append(
                    "last handshake: " +
                        if (st.lastHandshakeMillis > 0) "${(t - st.lastHandshakeMillis) / 1000} s ago" else "never"
                ).append('\n')
                append(
                    Reachability.describe(
                        Reachability.state(true, st.lastHandshakeMillis, st.connectedSinceMillis, t)
                    )
                ).append('\n')
            }
            if (f != null) {
                val servers = f.dns.filter(Dns::isServer).joinToString().ifEmpty { "-" }
                val search = f.dns.filterNot(Dns::isServer).joinToString().ifEmpty { "-" }
                append(
                    "addresses: ${f.addresses.joinToString()}  dns: $servers  search: $search  mtu: ${f.mtu ?: "default"}"
                ).append('\n')
                if (f.dns.any(Dns::isServer)) {
                    append("dns lock: only the tunnel servers, through the tunnel").append('\n')
                }
                f.peers.forEach { p ->
                    append(
                        "peer ${p.publicKey.take(8)}...: endpoint=${p.endpoint ?: "-"} " +
                            "allowedIps=${p.allowedIps.joinToString()} keepalive=${p.keepalive ?: "-"}"
                    ).append('\n')
                }
            }
            profileOf(name)?.let { append(it.describe()).append('\n') }
            lastPosture?.let { append(it.describe()) }
            _dnsTests.value[name]?.forEach { append(DnsProbe.describe(it)).append('\n') }
            val ev = _events.value[name].orEmpty().takeLast(20)
            if (ev.isNotEmpty()) {
                append("events (last ${ev.size}):").append('\n')
                ev.forEach {
                    append(
                        "  " + SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT).format(Date(it.atMillis)) +
                            "  " + it.type +
                            (if (it.durationMillis > 0) "  after ${it.durationMillis / 1000} s" else "")
                    ).append('\n')
                }
            }
            if (h.isNotEmpty()) {
                append(
                    "samples: ${h.size}  peak rx: ${h.maxOf { it.rxRate }} B/s  peak tx: ${h.maxOf { it.txRate }} B/s" +
                        "  handshake gaps >3 min: ${handshakeGaps(h).size}"
                ).append('\n')
            }
        }
    }

    internal fun protection(protect: Boolean) =
        Protection(protect, if (protect) authTimeout() else 0)

    internal fun mark(name: String, state: TunnelState) {
        // Changes only the state of an item already in the list; a name that is missing is not
        // added.
        _tunnels.update { l -> l.map { if (it.name == name) it.copy(state = state) else it } }
    }

    companion object {
        /**
         * The presumed-offline stretches in a tunnel's timeline, judged by
         * handshake age: a sample whose last handshake is over 3 min old (or
         * missing) is inside a gap. Each gap is reported with the age seen at
         * its last sample.
         */
        fun handshakeGaps(h: List<StatsSample>): List<Long> {
            // Collapses a run of stale samples into one entry. Example: handshake ages 10 s, 200
            // s, 250 s, 20 s give one gap of 250 s, the age at the run's last stale sample.
            val gaps = mutableListOf<Long>()
            var pending = 0L
            for (sample in h) {
                val gap = if (sample.lastHandshakeMillis > 0)
                    // A sample with no handshake yet counts as an infinite gap, so it always lands
                    // inside a stale run; a run ending on such a sample is reported as
                    // Long.MAX_VALUE.
                    sample.atMillis - sample.lastHandshakeMillis else Long.MAX_VALUE
                if (gap > Reachability.SILENT_AFTER_MILLIS) {
                    pending = gap
                    continue
                }
                if (pending > 0) gaps += pending
                pending = 0L
            }
            // A run still open at the end of the series is reported too, so a tunnel that is
            // silent right now counts as one gap.
            if (pending > 0) gaps += pending
            return gaps
        }
    }
}
