package swiss.cybetower.connect.desktop.ui

import androidx.compose.runtime.MutableState
import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient

/** Logs in with the current email and password values. */
suspend fun requestLogin(
    client: ShieldClient,
    email: MutableState<String>,
    password: MutableState<String>,
): Enrollment.LoginResponse? = client.login(readEmail(email), readPassword(password))
