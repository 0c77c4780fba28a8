package swiss.cybetower.connect.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.enroll.EnrollException
import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient

/** Performs the sign-in request off the UI thread and distributes the outcome into the state cells. */
suspend fun loginFlow(
    client: ShieldClient,
    email: MutableState<String>,
    password: MutableState<String>,
    peers: MutableState<List<Enrollment.Peer>>,
    pending: MutableState<Enrollment.LoginResponse?>,
    method: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Only EnrollException is caught and turned into a message; any other failure propagates, but
    // busy is still cleared.
    try {
        val next = withContext(Dispatchers.IO) { requestLogin(client, email, password) }
        // The password is wiped once the request returns, before the outcome is handled; if login
        // throws, it stays filled.
        writePassword(password, "")
        if (next != null) {
            // A second factor is required: keep the response and preselect the first supported method.
            writePending(pending, next)
            // Methods the client does not know are skipped; if none match, the selection becomes
            // an empty string.
            val firstMethod = next.availableMethods.firstOrNull { available ->
                Enrollment.MFA_METHODS.contains(available)
            }.orEmpty()
            writeMethod(method, firstMethod)
        } else {
            // A null response means no second factor is needed, so the peer list is loaded
            // straight away.
            writePeers(peers, withContext(Dispatchers.IO) { requestPeers(client) })
        }
    } catch (failure: EnrollException) {
        writeError(error, failure.explain())
    } finally {
        writeBusy(busy, false)
    }
}
