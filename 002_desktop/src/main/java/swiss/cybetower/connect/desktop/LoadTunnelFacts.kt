package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState

/**
 * Loads a tunnel's facts through the manager and keeps them under the tunnel's name in loadedFacts.
 */
internal suspend fun loadTunnelFacts(
    tn: TunnelItem,
    manager: DesktopTunnelManager,
    loadedFacts: MutableState<Map<String, TunnelFacts>>,
) {
    // Adding the pair replaces any earlier facts under the same tunnel name and keeps all other
    // entries.
    loadedFacts.value = loadedFactsOf(loadedFacts) + (tn.name to manager.factsOf(tn.name))
}
