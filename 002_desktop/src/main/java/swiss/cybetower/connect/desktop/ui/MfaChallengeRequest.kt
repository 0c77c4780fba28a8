package swiss.cybetower.connect.desktop.ui

import androidx.compose.runtime.MutableState
import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient

/** Completes the second-factor challenge with the entered code and selected method. */
suspend fun requestMfaChallenge(
    client: ShieldClient,
    login: Enrollment.LoginResponse,
    code: MutableState<String>,
    method: MutableState<String>,
) {
    // Only valid for a pending response from login; a null mfaToken throws here.
    client.mfaChallenge(login.mfaToken!!, readCode(code), readMethod(method))
}
