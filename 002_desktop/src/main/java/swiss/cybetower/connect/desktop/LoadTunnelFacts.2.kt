package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState

/**
 * Lädt die Facts eines Tunnels über den Manager und legt sie unter dem Tunnelnamen in loadedFacts ab.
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
