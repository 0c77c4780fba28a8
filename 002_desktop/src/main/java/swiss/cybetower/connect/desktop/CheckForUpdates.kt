package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.desktop.ui.DesktopSettings

// Periodic in-app update check (opt-out): first after a 20 s delay, then once
// a day while the app runs. A newer version is stored for display and, when
// the tray is available, announced by a tray notification. Version-gated so
// each new version notifies at most once. Disabling the check clears any
// shown update.
internal suspend fun checkForUpdates(
    trayOk: Boolean,
    tray: TrayState,
    settingsState: MutableState<DesktopSettings>,
    updateState: MutableState<Updates.Available?>,
) {
    // The setting is read only once, on entry; turning it off later does not stop a loop that is
    // already running.
    if (!settingsState.value.updateCheck) {
        updateState.value = null
        return
    }
    delay(20_000L)
    while (true) {
        // The lookup runs on the IO dispatcher, so the caller's thread never blocks on it.
        val update = withContext(Dispatchers.IO) { Updates.latest(appVersion) }
        // A null result leaves the shown update in place. An unchanged version is not stored or
        // notified again.
        if (update != null && update.version != updateState.value?.version) {
            updateState.value = update
            if (trayOk) {
                tray.sendNotification(
                    Notification(
                        title = Strings.t("update_title"),
                        message = Strings.t("update_body", update.version),
                    ),
                )
            }
        }
        // 24 * 60 * 60_000 ms = 86,400,000 ms, which is one day.
        delay(24 * 60 * 60_000L)
    }
}
