/*
 * Starts the desktop app: it loads the settings from user preferences, builds a tunnel manager
 * over encrypted tunnel, session and event stores in the user's home folder, then opens a Compose
 * application with a tray icon and a window. Settings live in one observable state, and the
 * manager reads its auth timeout and retention through lambdas over that state. AppState gathers
 * the shared observable values and the app-wide coroutine scope. Both the tray menu and the
 * screens read from AppState. Three effects started once keep the tunnel list, update offers and
 * posture report current.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import java.awt.SystemTray
import java.io.File
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import swiss.cybetower.connect.core.Posture
import swiss.cybetower.connect.core.store.EventLog
import swiss.cybetower.connect.core.store.SessionLog
import swiss.cybetower.connect.core.store.TunnelStore
import swiss.cybetower.connect.desktop.ui.AppScreens
import swiss.cybetower.connect.desktop.ui.ConnectTheme
import swiss.cybetower.connect.desktop.ui.DesktopSettings

/** Where the app keeps its settings, under the user's preferences root. */
internal const val PREFS_NODE = "swiss/cybetower/connect"

/**
 * The start: sealed tunnels, logs and keys under `~/.cybetower-connect`, the backend this machine
 * has, the manager over them, then the window (or only the tray with `--background`).
 */
fun main(args: Array<String>) {
    val dataDir = File(System.getProperty("user.home"), ".cybetower-connect")
    val prefs = Preferences.userRoot().node(PREFS_NODE)
    // Held as Compose state so that changes to theme, text scale or language recompose the tray
    // and the window.
    val settings = mutableStateOf(loadSettings(prefs))
    // Runs before any UI exists, so the first strings built use the saved language.
    applyLanguage(settings.value.languageTag)
    val backend = backendForThisMachine(appDir)
    // The timeout and retention are passed as lambdas, so the manager reads the current settings
    // on each use and a changed setting applies without rebuilding the manager.
    val manager = DesktopTunnelManager(
        backend,
        TunnelStore(File(dataDir, "tunnels"), DesktopCipherProvider(dataDir)),
        SessionLog(File(dataDir, "sessions")),
        EventLog(File(dataDir, "events")),
        authTimeout = { settings.value.timeoutSeconds },
        retentionDays = { settings.value.retentionDays },
    )
    application {
        val trayOk = remember { SystemTray.isSupported() }
        val tray = rememberTrayState()
        val scope = rememberCoroutineScope()
        // The app starts hidden only when launched with the autostart flag and a system tray
        // exists. Without a tray, a hidden window would leave nothing to reopen it.
        val windowOpen = remember { mutableStateOf(!(AutoStart.FLAG in args && trayOk)) }
        val state = remember { AppState(prefs, settings, manager, backend, scope) }
        val tunnels by manager.tunnels.collectAsState()
        val icon = painterResource("icon.png")
        // Each of these effects is keyed on Unit, so it starts once when the application composes
        // and keeps running while it stays composed.
        LaunchedEffect(Unit) { runTunnelRefresh(manager, state.tick, state.online) }
        LaunchedEffect(Unit) { checkForUpdates(trayOk, tray, settings, state.update) }
        LaunchedEffect(Unit) {
            ensurePostureCollected(state.posture, scope, state.postureLoading, backend, settings, state.update, manager)
        }
        // Strings.lang is no state: the tray and the window are rebuilt when the language changes.
        if (trayOk) key(settings.value.languageTag) {
            // Recomputed on each recomposition from the collected tunnel list, so the status line
            // follows state changes.
            val up = tunnels.filter { it.state == TunnelState.UP }.map { it.name }
            Tray(
                icon = icon,
                state = tray,
                tooltip = Strings.t("app_name"),
                onAction = { windowOpen.value = true },
                menu = {
                    Item(
                        if (up.isEmpty()) Strings.t("tray_status_none") else Strings.t("tray_status_up", up.joinToString()),
                        enabled = false,
                        onClick = {},
                    )
                    Separator()
                    tunnels.forEach { t ->
                        val isUp = t.state == TunnelState.UP
                        // The item is disabled while a tunnel is WORKING, so a second toggle
                        // cannot start in the middle of a transition.
                        Item(
                            Strings.t(if (isUp) "tray_disconnect" else "tray_connect", t.name),
                            enabled = t.state != TunnelState.WORKING,
                            onClick = {
                                scope.launch {
                                    // A failed toggle goes to the shared message state, using the
                                    // exception's text when it has no message.
                                    runCatching { toggleTunnel(manager, t, isUp) }
                                        .onFailure { state.message.value = Strings.t("error_toggle", it.message ?: "$it") }
                                }
                            },
                        )
                    }
                    Separator()
                    state.update.value?.let { a ->
                        Item(Strings.t("update_tray", a.version), enabled = !state.updating.value, onClick = {
                            installUpdate(state.update, state.updating, state.message, scope, backend)
                        })
                    }
                    Item(Strings.t("tray_open"), onClick = { windowOpen.value = true })
                    Item(Strings.t("tray_exit"), onClick = ExitApplication(this@application))
                },
            )
        }
        if (windowOpen.value) {
            // With a tray, closing only hides the window and tunnels keep running. Without one,
            // closing ends the application.
            Window(
                onCloseRequest = { if (trayOk) windowOpen.value = false else exitApplication() },
                title = Strings.t("app_name"),
                icon = icon,
            ) {
                val s = settings.value
                // Setting 1 forces light, 2 forces dark, and any other value, such as 0, follows
                // the system.
                ConnectTheme(
                    dark = when (s.theme) { 1 -> false; 2 -> true; else -> isSystemInDarkTheme() },
                    textScale = s.textScale,
                ) {
                    // The key rebuilds every screen when the language tag changes, since the
                    // strings are not observable state.
                    key(s.languageTag) { Surface { AppScreens(this@application, state) } }
                }
            }
        }
    }
}

/** The app-wide state the screens share; [tick] moves every refresh so screens redraw. */
internal class AppState(
    val prefs: Preferences,
    val settings: MutableState<DesktopSettings>,
    val manager: DesktopTunnelManager,
    val backend: TunnelBackend,
    /** The app's own scope: actions started on a screen finish after leaving it. */
    val scope: CoroutineScope,
) {
    val screen = mutableStateOf<Screen>(Screen.List)
    val message = mutableStateOf<String?>(null)
    val tick = mutableStateOf(0)
    /**
     * Passed together with tick to the refresh loop.
     */
    val online = mutableStateOf(true)
    /**
     * Holds a value while an update is on offer, and the tray shows an install item only then.
     */
    val update = mutableStateOf<Updates.Available?>(null)
    /**
     * Disables the tray's install item while an install runs, so it cannot start twice.
     */
    val updating = mutableStateOf(false)
    val posture = mutableStateOf<Posture.Report?>(null)
    /**
     * Passed with posture to the posture collection started at launch.
     */
    val postureLoading = mutableStateOf(false)
    val pendingImport = mutableStateOf<ByteArray?>(null)
    val importedSource = mutableStateOf<File?>(null)
    val loadedFacts = mutableStateOf<Map<String, TunnelFacts>>(emptyMap())
    val managerState = mutableStateOf(ManagerState.NOT_APPLICABLE)
}
