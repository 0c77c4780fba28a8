/*
 * Talks to the enrollment server over HTTP and turns each status code into either a decoded result
 * or an EnrollException of a specific kind. The public methods each build one request and pass it
 * to call, which opens a fresh connection, attaches cookies, bearer token and CSRF headers, and
 * returns the status code with the capped body text. Two fields, access and the cookie map, are
 * shared by every call: login and the responses behind it fill them, auth calls read them, and
 * logout empties them. A session call is only accepted once login, or login followed by
 * mfaChallenge, has left a token or at least one cookie for that host.
 */
package swiss.cybetower.connect.core.enroll

import java.io.IOException
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import swiss.cybetower.connect.core.enroll.Enrollment.ActivateRequest
import swiss.cybetower.connect.core.enroll.Enrollment.ClaimInfo
import swiss.cybetower.connect.core.enroll.Enrollment.ClaimRequest
import swiss.cybetower.connect.core.enroll.Enrollment.ConfigResponse
import swiss.cybetower.connect.core.enroll.Enrollment.LoginRequest
import swiss.cybetower.connect.core.enroll.Enrollment.LoginResponse
import swiss.cybetower.connect.core.enroll.Enrollment.MfaChallenge
import swiss.cybetower.connect.core.enroll.Enrollment.Peer
import swiss.cybetower.connect.core.enroll.Enrollment.PeerList
import swiss.cybetower.connect.core.readAtMost

/**
 * HTTP client of the server. Two kinds of access:
 *  - anonymous, by a one-use token (claimInfo / claim);
 *  - signed in, by session (login / mfa / peers / activate): cookies kept per
 *    host (a small cookie jar of our own) + CSRF (X-CSRFToken + the origin's
 *    Referer) on the writing methods.
 */
class ShieldClient(
    private val api: String = "https://api.platform.vendor.example/api/v1/bastion/",
    private val authApi: String = "https://api.platform.vendor.example/api/auth/",
    private val timeoutMs: Int = 15_000,
    private val slowTimeoutMs: Int = 60_000,
) {

    /**
     * Bearer token from the last successful login; it may stay null when the server signs in by
     * cookie alone.
     */
    private var access: String? = null
    /**
     * Cookie jar keyed by lowercased host, then by cookie name, so a later Set-Cookie with the
     * same name replaces the earlier value.
     */
    private val cookies = mutableMapOf<String, MutableMap<String, String>>()

    private fun cookiesFor(host: String): Map<String, String> =
        cookies[host.lowercase()].orEmpty()

    /**
     * Called after every response, whatever its status, so error answers can also set or clear
     * cookies.
     */
    private fun storeCookies(host: String, headers: Map<String, List<String>>) {
        val jar = cookies.getOrPut(host.lowercase()) { mutableMapOf() }
        // Header names are matched case-insensitively, and every Set-Cookie line is parsed, not
        // just the first.
        for (cookieLine in headers.filterKeys { it.equals("Set-Cookie", true) }.values.flatten()) {
            // A line HttpCookie cannot parse is skipped instead of failing the whole response.
            val parsed = runCatching { HttpCookie.parse(cookieLine) }.getOrNull() ?: continue
            for (cookie in parsed) {
                // A Max-Age of 0 or an empty value is treated as a deletion, so a server-side
                // logout removes the cookie from the jar.
                if (cookie.maxAge == 0L || cookie.value.isNullOrEmpty()) jar.remove(cookie.name)
                else jar[cookie.name] = cookie.value
            }
        }
    }

    /**
     * Anonymous lookup of what a one-use token grants; the token is checked before any network
     * access.
     */
    fun claimInfo(token: String): ClaimInfo {
        checkToken(token)
        val (code, text) = call("GET", "${api}vpn-claim/$token/", null, auth = false, slow = false)
        when (code) {
            // A 200 whose body does not decode as ClaimInfo is reported as BAD_RESPONSE rather
            // than as a server error.
            200 -> return runCatching { Enrollment.json.decodeFromString<ClaimInfo>(text) }.getOrNull()
                ?: throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "unreadable answer")
            404 -> throw EnrollException(EnrollException.Kind.TOKEN_INVALID, "invalid or expired link")
            410 -> throw EnrollException(EnrollException.Kind.TOKEN_USED, "link already used")
            429 -> throw EnrollException(EnrollException.Kind.SERVER, "too many attempts, wait a few minutes")
            else -> throw EnrollException(EnrollException.Kind.SERVER, "HTTP $code")
        }
    }

    /**
     * Uses the slow read timeout, and on success returns only the config string taken from the
     * body.
     */
    fun claim(token: String, req: ClaimRequest): String {
        checkToken(token)
        val (code, text) = call(
            "POST", "${api}vpn-claim/$token/",
            Enrollment.json.encodeToString(req), auth = false, slow = true,
        )
        when (code) {
            200, 201 -> return config(text)
            // A 400 body mentioning "MFA" or "method" in any case means the second factor was
            // rejected; any other 400 is blamed on the key.
            400 -> throw if (text.contains("MFA", true) || text.contains("method", true)) {
                EnrollException(EnrollException.Kind.MFA_UNSUPPORTED, "second factor not accepted")
            } else {
                EnrollException(EnrollException.Kind.KEY_REFUSED, "key refused (HTTP 400)")
            }
            // The same status means two things: with req.code null the server is asking for a code
            // (OTP_REQUIRED), and with a code sent it refused that code (AUTH).
            401, 403 -> throw if (req.code == null) {
                EnrollException(EnrollException.Kind.OTP_REQUIRED, "code required")
            } else {
                EnrollException(EnrollException.Kind.AUTH, "code refused")
            }
            404 -> throw EnrollException(EnrollException.Kind.TOKEN_INVALID, "invalid or expired link")
            409 -> throw EnrollException(EnrollException.Kind.KEY_REFUSED, "key refused (HTTP 409)")
            410 -> throw EnrollException(EnrollException.Kind.TOKEN_USED, "link already used")
            429 -> throw EnrollException(EnrollException.Kind.SERVER, "too many attempts, wait a few minutes")
            else -> throw EnrollException(EnrollException.Kind.SERVER, "HTTP $code")
        }
    }

    /**
     * Returns the response only when a second factor is still needed; null means the session is
     * already established.
     */
    fun login(email: String, password: String): LoginResponse? {
        val (code, text) = call(
            "POST", "${authApi}login/",
            Enrollment.json.encodeToString(LoginRequest(email, password)),
            auth = false, slow = false,
        )
        when (code) {
            200 -> {
                val response = runCatching { Enrollment.json.decodeFromString<LoginResponse>(text) }
                    .getOrNull() ?: throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "login: unreadable answer")
                // An MFA answer without an mfaToken cannot be continued, so it counts as
                // unreadable.
                if (response.requiresMfa) {
                    return response.takeIf { it.mfaToken != null }
                        ?: throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "login: no mfa token")
                }
                // Success needs either a token or a user object; with only a user, the session
                // rests on the cookies stored by call.
                if (response.access == null && response.user == null) {
                    throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "login: not signed in")
                }
                // Overwrites any earlier token, including with null when the answer carries only a
                // user.
                access = response.access
                return null
            }
            400, 401, 403 -> throw EnrollException(EnrollException.Kind.AUTH, "login refused")
            429 -> throw EnrollException(EnrollException.Kind.SERVER, "too many attempts, wait a few minutes")
            else -> throw EnrollException(EnrollException.Kind.SERVER, "HTTP $code")
        }
    }

    /**
     * Succeeds silently. The status must be 200 and the body must decode with a non-null user, and
     * any session cookies come from storeCookies inside call; access is left unchanged.
     */
    fun mfaChallenge(mfaToken: String, codeValue: String, method: String) {
        val (status, text) = call(
            "POST", "${authApi}mfa/challenge/",
            Enrollment.json.encodeToString(MfaChallenge(mfaToken, codeValue, method)),
            auth = false, slow = false,
        )
        when (status) {
            200 -> runCatching { Enrollment.json.decodeFromString<LoginResponse>(text) }
                .getOrNull()?.user
                ?: throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "mfa: unreadable answer")
            400, 401, 403 -> throw EnrollException(EnrollException.Kind.AUTH, "code refused")
            429 -> throw EnrollException(EnrollException.Kind.SERVER, "too many attempts, wait a few minutes")
            else -> throw EnrollException(EnrollException.Kind.SERVER, "HTTP $status")
        }
    }

    /**
     * Requires a signed-in session. The decoded list is passed through Enrollment.forThisApp
     * before it is returned.
     */
    fun peers(): List<Peer> {
        val (code, text) = call("GET", "${api}connect/peers/", null, auth = true, slow = false)
        when (code) {
            200 -> return Enrollment.forThisApp(
                runCatching { Enrollment.json.decodeFromString<PeerList>(text).peers }.getOrNull()
                    ?: throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "peers: unreadable answer")
            )
            // Unlike login, 401 and 403 here mean SESSION, so the caller knows to sign in again
            // rather than retry the password.
            401, 403 -> throw EnrollException(EnrollException.Kind.SESSION, "session refused")
            else -> throw EnrollException(EnrollException.Kind.SERVER, "HTTP $code")
        }
    }

    fun activate(peerId: String, req: ActivateRequest): String {
        // The id is placed in the URL path, so it is limited to 1 to 64 letters, digits and
        // hyphens.
        require(peerId.matches(Regex("[A-Za-z0-9-]{1,64}"))) { "bad peer id" }
        val (code, text) = call(
            "POST", "${api}connect/peers/$peerId/activate/",
            Enrollment.json.encodeToString(req), auth = true, slow = true,
        )
        when (code) {
            200, 201 -> return config(text)
            400 -> throw EnrollException(EnrollException.Kind.KEY_REFUSED, "key refused (HTTP 400)")
            401, 403 -> throw EnrollException(EnrollException.Kind.SESSION, "session refused")
            404 -> throw EnrollException(EnrollException.Kind.PEER_NOT_FOUND, "access not found")
            409 -> throw EnrollException(EnrollException.Kind.PEER_REFUSED, "access refused (HTTP 409)")
            429 -> throw EnrollException(EnrollException.Kind.SERVER, "too many attempts, wait a few minutes")
            else -> throw EnrollException(EnrollException.Kind.SERVER, "HTTP $code")
        }
    }

    /**
     * Purely local: no request is sent, and every host's cookies are dropped along with the token.
     */
    fun logout() {
        access = null
        cookies.clear()
    }

    /**
     * On failure only the sorted key names of the body go into the detail, never the values.
     */
    private fun config(text: String): String =
        runCatching { Enrollment.json.decodeFromString<ConfigResponse>(text).config }.getOrNull()
            ?: throw EnrollException(
                EnrollException.Kind.BAD_RESPONSE, "unreadable answer",
                "fields: ${fieldNames(text)}",
            )

    /** For diagnostics only: the field names of an unreadable answer (never the values). */
    private fun fieldNames(text: String): String =
        runCatching {
            (Enrollment.json.parseToJsonElement(text) as JsonObject).keys.sorted().joinToString(",").take(200)
        }.getOrElse { "not JSON" }

    /**
     * Order matters: an activate URL also contains "connect/peers", so "/activate/" is tested
     * first; for example a path ending in connect/peers/x1/activate/ gives "activate".
     */
    private fun step(url: String) = when {
        url.contains("vpn-claim/") -> "claim"
        url.endsWith("login/") -> "login"
        url.contains("mfa/challenge") -> "second factor"
        url.contains("/activate/") -> "activate"
        url.contains("connect/peers") -> "peers"
        else -> "request"
    }

    // --- transport ---

    private fun checkToken(token: String) {
        // Allows 16 to 128 letters, digits, underscores or hyphens, since the token is placed in
        // the URL path.
        require(token.matches(Regex("[A-Za-z0-9_-]{16,128}"))) { "bad token" }
    }

    /**
     * Every non-EnrollException IOException becomes NETWORK or TIMEOUT; the step name goes only
     * into the exception detail.
     */
    private fun call(method: String, url: String, body: String?, auth: Boolean, slow: Boolean): Pair<Int, String> {
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            throw EnrollException(EnrollException.Kind.NETWORK, "network", "${e.javaClass.simpleName} at ${step(url)}")
        }
        var connected = false
        try {
            connection.requestMethod = method
            // With redirects not followed, a 3xx reaches the callers as a plain status code and
            // falls into their "HTTP code" branch.
            connection.instanceFollowRedirects = false
            // A longer read timeout for the slow calls (claim, activate).
            connection.connectTimeout = timeoutMs
            connection.readTimeout = if (slow) slowTimeoutMs else timeoutMs
            connection.setRequestProperty("Accept", "application/json")

            val host = URI(url).host
            // Cookies are read for the request's own host only, so a cookie set by one host is
            // never sent to another.
            val jar = cookiesFor(host)
            if (jar.isNotEmpty()) {
                connection.setRequestProperty("Cookie", jar.entries.joinToString("; ") { "${it.key}=${it.value}" })
            }
            // Throws before connecting if there is neither a token nor any cookie for this host,
            // so no unauthenticated request goes out.
            if (auth) {
                val token = access
                if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                else if (jar.isEmpty()) throw EnrollException(EnrollException.Kind.SESSION, "not signed in")
                // CSRF headers are sent only on writing methods; the Referer is the request's
                // scheme and authority followed by a slash.
                if (method != "GET") {
                    jar["csrftoken"]?.let { connection.setRequestProperty("X-CSRFToken", it) }
                    val uri = URI(url)
                    connection.setRequestProperty("Referer", "${uri.scheme}://${uri.authority}/")
                }
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
            }
            // Connect happens before the body is written, so the connected flag separates a
            // failure to reach the server from a failure while sending or reading.
            connection.connect()
            connected = true
            body?.let { out -> connection.outputStream.use { it.write(out.encodeToByteArray()) } }

            val code = connection.responseCode
            storeCookies(URI(url).host, connection.headerFields)
            // Codes of 400 or more are read from the error stream, which may be null; a null
            // stream gives an empty body.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            // Asking for one byte more than the limit lets a body of exactly the limit pass, while
            // any larger body yields more than the limit and is rejected.
            val bytes = stream?.use { it.readAtMost(Enrollment.MAX_RESPONSE_BYTES + 1) } ?: ByteArray(0)
            if (bytes.size > Enrollment.MAX_RESPONSE_BYTES) {
                throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "answer too large")
            }
            return code to bytes.decodeToString()
        } catch (e: EnrollException) {
            // Rethrown as is, so the kinds raised above are not turned into NETWORK by the
            // IOException handler.
            throw e
        } catch (e: SocketTimeoutException) {
            // A timeout before connect() means nothing was sent (NETWORK); after it, TIMEOUT.
            throw EnrollException(
                if (connected) EnrollException.Kind.TIMEOUT else EnrollException.Kind.NETWORK,
                "network", "${e.javaClass.simpleName} at ${step(url)}",
            )
        } catch (e: IOException) {
            throw EnrollException(EnrollException.Kind.NETWORK, "network", "${e.javaClass.simpleName} at ${step(url)}")
        } finally {
            // Runs on every path, so each call releases its connection and nothing is reused
            // between calls.
            connection.disconnect()
        }
    }
}
