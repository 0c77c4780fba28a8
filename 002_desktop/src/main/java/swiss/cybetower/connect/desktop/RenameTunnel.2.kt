package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState

/**
 * The screen switches to the new name only after rename returns without throwing.
 */
internal suspend fun renameTunnel(manager: DesktopTunnelManager,tn: TunnelItem,newName: String,screen: MutableState<Screen>) {manager.rename(tn.name, newName); screen.value = Screen.Detail(newName)}
