/*
 * Runs device enrollment with the enrollment service, either by claiming a link token or by
 * signing in to an account and activating one of its accesses. Both paths build a request from a
 * public key that RetryKey holds for that token or peer id, send it on the IO threads with the
 * current device state, and hand the returned config to finish, which adds the matching private
 * key, imports and starts the tunnel, then switches to ActivationCard. Activation steps go through
 * run, which owns the shared busy and error cells; the account's sign-in steps set those cells
 * themselves.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.net.InetAddress
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.enroll.Activation
import swiss.cybetower.connect.core.enroll.EnrollException
import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.Enrollment.withState
import swiss.cybetower.connect.core.enroll.KeyPairJvm
import swiss.cybetower.connect.core.enroll.RetryKey
import swiss.cybetower.connect.core.enroll.ShieldClient
import swiss.cybetower.connect.desktop.AppState
import swiss.cybetower.connect.desktop.Screen
import swiss.cybetower.connect.desktop.Strings
import swiss.cybetower.connect.desktop.Updates
import swiss.cybetower.connect.desktop.appVersion
import swiss.cybetower.connect.desktop.bringTunnelUp
import swiss.cybetower.connect.desktop.ensurePostureCollected
import swiss.cybetower.connect.desktop.importTunnel

/**
 * The enrollment service's client; its base URL comes from the `connect.shield.url` system
 * property or `CONNECT_SHIELD_URL`, else the client's own.
 */
internal fun shieldClient(): ShieldClient {
    // A trailing slash is trimmed so a base given with or without one yields the same two URLs;
    // with neither setting, the client's built-in defaults apply.
    val base = (System.getProperty("connect.shield.url") ?: System.getenv("CONNECT_SHIELD_URL"))?.trimEnd('/')
        ?: return ShieldClient()
    return ShieldClient("$base/api/v1/bastion/", "$base/api/auth/")
}

/** This install's device id, made once and kept with the settings. */
private fun deviceId(state: AppState): String =
    state.prefs.get("deviceId", null) ?: UUID.randomUUID().toString().also { state.prefs.put("deviceId", it) }

/**
 * Activates a tunnel from the enrollment service, by link or by account: a key pair made here
 * (reused on a retry for the same link or access), the server's config completed with the
 * private key, imported, brought up, then the activation countdown.
 */
@Composable
internal fun EnrollScreen(state: AppState) {
    // Activation steps launch on the app's scope, while AccountTab's sign-in uses its own
    // remembered scope.
    val scope = state.scope
    val client = remember { shieldClient() }
    // Remembered with the screen, so a retry for the same token or peer id gets the same key pair
    // until finish clears it.
    val keys = remember { RetryKey { KeyPairJvm.generate() } }
    // Starts on the link tab (0) when claiming is enabled, otherwise on the account tab (1).
    val tab = remember { mutableStateOf(if (Enrollment.CLAIM_ENABLED) 0 else 1) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Prefilled with the host name, or empty if the lookup throws; the user may change it before
    // activating.
    val deviceName = remember { mutableStateOf(runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("")) }
    // Tunnel name and start time of a finished activation; once set, the countdown replaces the
    // forms.
    val activated = remember { mutableStateOf<Pair<String, Long>?>(null) }
    // Runs once when the screen enters composition, starting posture collection so the posture
    // cell that deviceState reads gets filled.
    LaunchedEffect(Unit) {
        ensurePostureCollected(state.posture, scope, state.postureLoading, state.backend, state.settings, state.update, state.manager)
    }
    /** Completes [serverConfig] with the held key, imports it as `shield.conf` and brings it up. */
    val finish: suspend (String, String) -> Unit = { target, serverConfig ->
        val text = Enrollment.completedText(serverConfig, keys.forTarget(target).first)
        val name = importTunnel(state.manager, state.settings, text) ?: error("import")
        keys.clear()
        activated.value = name to System.currentTimeMillis()
        bringTunnelUp(state.manager, name)
    }
    // A function rather than a value, so each request reads the posture at the moment it is sent,
    // not when the screen was composed.
    val deviceState = { Enrollment.DeviceState.of(state.posture.value, appVersion) }
    // Wraps every activation step: the old error is cleared and busy set before launching, so the
    // buttons disable at once.
    val run: (suspend () -> Unit) -> Unit = { step ->
        error.value = ""
        busy.value = true
        scope.launch {
            try {
                step()
            } catch (e: EnrollException) {
                error.value = explain(e)
            } catch (e: Exception) {
                error.value = Strings.t("shield_err_server", e.message ?: "$e")
            } finally {
                // Busy is cleared on success and failure alike, so the buttons come back after an
                // error.
                busy.value = false
            }
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { state.screen.value = Screen.List }) { Text(Strings.t("back")) }
            Text(Strings.t("shield_login"), Modifier.padding(start = 8.dp), style = MaterialTheme.typography.headlineSmall)
        }
        Text(Strings.t("shield_login_body"), style = MaterialTheme.typography.bodySmall)
        // After activation only the card is drawn: return@Column skips the tabs, fields, progress
        // bar and error line.
        activated.value?.let { (name, started) ->
            ActivationCard(state, name, started)
            return@Column
        }
        // The tab row appears only when both ways are enabled; otherwise the tab stays at its
        // starting value.
        if (Enrollment.CLAIM_ENABLED && Enrollment.ACCOUNT_ENABLED) {
            TabRow(tab.value) {
                // Switching tabs clears the error left by the other tab's last attempt.
                Tab(tab.value == 0, { tab.value = 0; error.value = "" }, text = { Text(Strings.t("shield_tab_link")) })
                Tab(tab.value == 1, { tab.value = 1; error.value = "" }, text = { Text(Strings.t("shield_tab_account")) })
            }
        }
        OutlinedTextField(deviceName.value, { deviceName.value = it }, label = { Text(Strings.t("shield_device_name")) },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        if (tab.value == 0) {
            // requestWithState is given the claim builder, the public key and the device-state
            // function; the platform key falls back to linux on any other system.
            LinkTab(client, busy, run) { token, code, method ->
                val pub = keys.forTarget(token).second
                val config = withContext(Dispatchers.IO) {
                    requestWithState({ p, ds ->
                        client.claim(token, Enrollment.ClaimRequest(p, deviceName.value, deviceId(state),
                            Updates.platformKey() ?: "linux", code, method).withState(ds))
                    }, pub, deviceState)
                }
                // finish looks up the key by the same token, so the private half matches the
                // public key just sent.
                finish(token, config)
            }
        } else {
            AccountTab(client, busy, error, run) { peer ->
                val pub = keys.forTarget(peer.peerId).second
                val config = withContext(Dispatchers.IO) {
                    requestWithState({ p, ds ->
                        client.activate(peer.peerId, Enrollment.ActivateRequest(p, deviceId(state), deviceName.value,
                            Updates.platformKey() ?: "linux").withState(ds))
                    }, pub, deviceState)
                }
                // Same key target as the request, here the peer id.
                finish(peer.peerId, config)
            }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        Text(Strings.t("shield_state_note"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Paste a link, learn whether it needs a code, then activate with [activate]. */
@Composable
private fun LinkTab(
    client: ShieldClient,
    busy: MutableState<Boolean>,
    run: (suspend () -> Unit) -> Unit,
    activate: suspend (token: String, code: String?, method: String?) -> Unit,
) {
    val link = remember { mutableStateOf("") }
    val info = remember { mutableStateOf<Pair<String, Enrollment.ClaimInfo>?>(null) }
    val code = remember { mutableStateOf("") }
    val method = remember { mutableStateOf("") }
    Text(Strings.t("shield_link_title"), style = MaterialTheme.typography.titleSmall)
    Text(Strings.t("shield_link_body"), style = MaterialTheme.typography.bodySmall)
    // Editing the link drops the cached claim info, so the next click asks the server again.
    OutlinedTextField(link.value, { link.value = it; info.value = null }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // Null for a link that does not parse; the error shows only once something has been typed, and
    // the button stays disabled.
    val token = Enrollment.claimToken(link.value)
    if (link.value.isNotBlank() && token == null) Text(Strings.t("shield_link_invalid"), color = MaterialTheme.colorScheme.error)
    // Cached info counts only while it belongs to the token of the current link.
    val known = info.value?.takeIf { it.first == token }?.second
    if (known?.mfaRequired == true) {
        Text(Strings.t("shield_otp_required"), style = MaterialTheme.typography.bodySmall)
        MethodChoice(known.usable, method)
        OutlinedTextField(code.value, { code.value = it }, label = { Text(Strings.t(if (method.value == "recovery") "shield_recovery" else "shield_otp")) },
            singleLine = true, modifier = Modifier.fillMaxWidth())
    }
    // The first click fetches the claim info; if a second factor is required it stops there so the
    // code can be entered, otherwise the same click goes on to activate. With the info known, a
    // click activates directly.
    Button(enabled = token != null && !busy.value, onClick = {
        run {
            if (known == null) {
                val fetched = withContext(Dispatchers.IO) { requestClaimInfo(client, token!!) }
                info.value = token!! to fetched
                // Preselects the first usable method, or none when the list is empty; MethodChoice
                // shows chips only when there are two or more.
                method.value = fetched.usable.firstOrNull().orEmpty()
                if (fetched.mfaRequired) return@run
            }
            val needsCode = info.value?.second?.mfaRequired == true
            // Code and method are sent only when a second factor is required, as null otherwise;
            // the code is trimmed.
            activate(token!!, code.value.trim().takeIf { needsCode }, method.value.takeIf { needsCode })
            // Reached only when activate returns normally, so a failed attempt keeps the typed
            // code.
            code.value = ""
        }
    }) { Text(Strings.t("shield_activate_link")) }
}

/** Sign in (with the second factor when asked), list the accesses, activate one. */
@Composable
private fun AccountTab(
    client: ShieldClient,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    run: (suspend () -> Unit) -> Unit,
    activate: suspend (Enrollment.Peer) -> Unit,
) {
    // Sign-in and code steps launch here and set error and busy themselves instead of going
    // through run.
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val method = remember { mutableStateOf("") }
    // pending holds a login that still needs its second factor; with peers it picks the view:
    // neither set shows the sign-in form, a pending login the code form, and a loaded list the
    // accesses.
    val pending = remember { mutableStateOf<Enrollment.LoginResponse?>(null) }
    val peers = remember { mutableStateOf<List<Enrollment.Peer>>(emptyList()) }
    val moving = remember { mutableStateOf<Enrollment.Peer?>(null) }
    val login = pending.value
    if (peers.value.isEmpty() && login == null) {
        Text(Strings.t("shield_or_account"), style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(email.value, { email.value = it }, label = { Text(Strings.t("shield_username")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(password.value, { password.value = it }, label = { Text(Strings.t("shield_password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        // The password is checked only for being empty, not blank, so a password of spaces still
        // enables the button.
        Button(enabled = !busy.value && email.value.isNotBlank() && password.value.isNotEmpty(), onClick = {
            error.value = ""
            busy.value = true
            scope.launch { loginFlow(client, email, password, peers, pending, method, error, busy) }
        }) { Text(Strings.t("shield_signin")) }
    } else if (login != null) {
        // Only methods listed in MFA_METHODS are offered.
        MethodChoice(login.availableMethods.filter { it in Enrollment.MFA_METHODS }, method)
        OutlinedTextField(code.value, { code.value = it }, label = { Text(Strings.t(if (method.value == "recovery") "shield_recovery" else "shield_otp")) },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(enabled = !busy.value && code.value.isNotBlank(), onClick = {
            error.value = ""
            busy.value = true
            scope.launch { enrollWithCode(client, login, code, method, pending, peers, error, busy) }
        }) { Text(Strings.t("shield_signin")) }
    } else {
        Text(Strings.t("shield_peers_title"), style = MaterialTheme.typography.titleSmall)
        peers.value.forEach { peer ->
            val label = peer.vpnName.ifEmpty { peer.deviceName }
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Accesses activated before show their activation value; new ones are
                        // marked as new.
                        Text(peer.activatedAt?.let { Strings.t("shield_peer_on", label, it) } ?: Strings.t("shield_peer_new", label))
                        if (peer.description.isNotEmpty()) Text(peer.description, style = MaterialTheme.typography.bodySmall)
                    }
                    // An access that isInUse reports first asks for confirmation through the
                    // moving dialog; others activate straight away.
                    Button(enabled = !busy.value, onClick = {
                        if (Enrollment.isInUse(peer)) moving.value = peer else run { activate(peer) }
                    }) { Text(Strings.t("shield_activate")) }
                }
            }
        }
    }
    // Confirming closes the dialog and then runs the same activation as for an unused access.
    moving.value?.let { peer ->
        AlertDialog(
            onDismissRequest = { moving.value = null },
            title = { Text(Strings.t("shield_inuse_title")) },
            text = { Text(Strings.t("shield_inuse_body", peer.vpnName.ifEmpty { peer.deviceName }, peer.activatedAt ?: "")) },
            confirmButton = { TextButton(onClick = { moving.value = null; run { activate(peer) } }) { Text(Strings.t("shield_inuse_confirm")) } },
            dismissButton = { TextButton(onClick = { moving.value = null }) { Text(Strings.t("cancel")) } },
        )
    }
}

@Composable
private fun MethodChoice(methods: List<String>, method: MutableState<String>) {
    // With fewer than two methods there is nothing to choose, so no chips are drawn and the method
    // cell keeps its value.
    if (methods.size < 2) return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        methods.forEach { m ->
            FilterChip(method.value == m, { method.value = m }, label = { Text(Strings.t(if (m == "recovery") "shield_recovery" else "shield_otp")) })
        }
    }
}

/** The countdown while the node applies this device's key: waiting, connected or late. */
@Composable
private fun ActivationCard(state: AppState, name: String, started: Long) {
    // No stats yet for the tunnel counts as a handshake time of 0.
    val stats by state.manager.stats.collectAsState()
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // Advances the clock once a second while the card is shown, so the phase, progress and
    // remaining seconds redraw; a new name restarts the loop.
    LaunchedEffect(name) { while (true) { delay(1_000); now.value = System.currentTimeMillis() } }
    val phase = Activation.state(started, stats[name]?.lastHandshakeMillis ?: 0L, now.value)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(Strings.t("shield_activation_title", name), style = MaterialTheme.typography.titleMedium)
            Text(Strings.t("shield_done", name), style = MaterialTheme.typography.bodySmall)
            when (phase) {
                Activation.State.WAITING -> {
                    Text(Strings.t("shield_activation_waiting"), style = MaterialTheme.typography.bodySmall)
                    LinearProgressIndicator({ Activation.progress(started, now.value) }, Modifier.fillMaxWidth())
                    Text(Strings.t("shield_activation_seconds", Activation.remainingSeconds(started, now.value)))
                }
                Activation.State.CONNECTED -> Text(Strings.t("shield_connected"), color = MaterialTheme.colorScheme.primary)
                Activation.State.LATE -> Text(Strings.t("shield_late"), color = MaterialTheme.colorScheme.error)
            }
            // Leads to the new tunnel's detail in any phase.
            Button(onClick = { state.screen.value = Screen.Detail(name) }) { Text(Strings.t("shield_open_tunnel")) }
        }
    }
}
