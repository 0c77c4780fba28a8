package swiss.cybetower.connect.desktop.ui

import swiss.cybetower.connect.core.enroll.EnrollException
import swiss.cybetower.connect.desktop.Strings

/** The user-facing message for an enrollment failure, by its kind. */
fun explain(e: EnrollException): String = when (e.kind) {
    EnrollException.Kind.AUTH -> Strings.t("shield_err_auth")
    EnrollException.Kind.SESSION -> Strings.t("shield_err_session")
    // A required code is reported with the same text as the code prompt.
    EnrollException.Kind.OTP_REQUIRED -> Strings.t("shield_otp_required")
    EnrollException.Kind.MFA_UNSUPPORTED -> Strings.t("shield_err_mfa_unsupported")
    EnrollException.Kind.TOKEN_USED -> Strings.t("shield_err_token_used")
    EnrollException.Kind.TOKEN_INVALID -> Strings.t("shield_err_token_invalid")
    EnrollException.Kind.KEY_REFUSED -> Strings.t("shield_err_key")
    EnrollException.Kind.PEER_NOT_FOUND -> Strings.t("shield_err_peer_not_found")
    EnrollException.Kind.PEER_REFUSED -> Strings.t("shield_err_peer_refused")
    EnrollException.Kind.NETWORK -> Strings.t("shield_err_network")
    EnrollException.Kind.TIMEOUT -> Strings.t("shield_err_timeout")
    // Only server errors carry the exception's message, and a null message becomes empty.
    EnrollException.Kind.SERVER -> Strings.t("shield_err_server", e.message ?: "")
    EnrollException.Kind.BAD_RESPONSE -> Strings.t("shield_err_response")
}

/**
 * Without its own JVM name this extension would clash with explain(EnrollException) above, since
 * both compile to the same static signature.
 */
@JvmName("explainReceiver")
fun EnrollException.explain(): String = explain(this)
