/*
 * Finishes enrollment: requestMfaChallenge runs with the login, code and method on the IO
 * dispatcher, then the entered code and pending login are cleared and the peer list is reloaded
 * into Compose state.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.enroll.EnrollException
import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient

suspend fun enrollWithCode(
    client: ShieldClient,
    login: Enrollment.LoginResponse,
    code: MutableState<String>,
    method: MutableState<String>,
    pending: MutableState<Enrollment.LoginResponse?>,
    peers: MutableState<List<Enrollment.Peer>>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { requestMfaChallenge(client, login, code, method) }
        // Reached only if the challenge call did not throw, so a failed attempt keeps the typed
        // code.
        code.value = ""
        pending.value = null
        peers.value = withContext(Dispatchers.IO) { client.peers() }
    } catch (e: EnrollException) {
        error.value = explain(e)
    } finally {
        // Runs on every exit, including exceptions other than EnrollException.
        busy.value = false
    }
}
