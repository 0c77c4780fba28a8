package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Fast loop refreshes the visible state every 2s; the online probe fires every 10th pass (~20s).
 */
internal suspend fun runTunnelRefresh(
    manager: DesktopTunnelManager,
    tick: MutableState<Int>,
    online: MutableState<Boolean>,
) {
    // The first refresh runs outside runCatching, so a failure here ends the loop before any
    // sampling starts.
    manager.refresh()      // initial fetch
    var n = 0
    while (true) {
        runCatching { manager.sampleStats() }   // failures are ignored
        tick.value++                            // bump the tick so the UI recomposes
        val nowOnline = if (n++ % 10 == 0) checkOnline() else null   // ~every 20 s
        if (nowOnline != null && nowOnline != online.value) {
            online.value = nowOnline
            manager.onNetworkChanged(nowOnline)   // tell the manager about the connectivity change
        }
        delay(2_000)
    }
}
