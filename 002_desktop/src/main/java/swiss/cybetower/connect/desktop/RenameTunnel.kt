package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import swiss.cybetower.connect.core.TunnelName

/**
 * Rename a (stopped) tunnel: re-saves the same [WgConfig] under the new name
 * and drops the old one. Only allowed while stopped.
 */
internal suspend fun DesktopTunnelManager.renameTunnel(newName: String, oldName: String) {
    require(TunnelName.isValid(newName)) { "Invalid name" }
    if (oldName == newName) return
    // Checked before any write, so a clash leaves the old tunnel untouched.
    if (store.exists(newName)) throw IllegalArgumentException("exists")
    // Renaming a running tunnel would leave the backend bound to the old name.
    if (oldName in backend.running()) error("running")
    val meta = store.meta(oldName)
    val wg = store.load(oldName)
    // Save the new name before deleting the old, so a failure here never loses the config.
    store.save(newName, wg, meta.protection) // also writes the bound protection
    store.renameProfile(oldName, newName)
    store.delete(oldName)
    // Connection/incident logs follow the tunnel to its new name.
    sessions.rename(oldName, newName)
    events.rename(oldName, newName)
    refreshLocked()
}

/**
 * The screen switches to the new name only after rename returns without throwing.
 */
internal suspend fun renameTunnel(
    manager: DesktopTunnelManager,
    tn: TunnelItem,
    newName: String,
    screen: MutableState<Screen>,
) {
    manager.rename(tn.name, newName)
    screen.value = Screen.Detail(newName)
}
