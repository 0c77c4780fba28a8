/*
 * Runs the enrollment paths end to end against the Python shield stub, started for each test
 * instance on a free port with its own copy of the stub data. The tests call the same helpers the
 * screens use: claim info, claims with device state, login, second factor and error text. Each
 * path ends in finish(), which merges the locally generated private key into the server's config,
 * imports it into the test manager and brings it up. The stub process is destroyed after each
 * test.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import swiss.cybetower.connect.core.enroll.EnrollException
import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.Enrollment.withState
import swiss.cybetower.connect.core.enroll.KeyPairJvm
import swiss.cybetower.connect.core.enroll.ShieldClient
import swiss.cybetower.connect.desktop.ui.enrollWithCode
import swiss.cybetower.connect.desktop.ui.explain
import swiss.cybetower.connect.desktop.ui.loginFlow
import swiss.cybetower.connect.desktop.ui.requestClaimInfo
import swiss.cybetower.connect.desktop.ui.requestWithState

class EnrollTest {
    private val port = freePort()
    /**
     * The stub data is copied into a new temporary directory, so whatever the server records in
     * its data file stays out of the shared file under stubs/.
     */
    private val data = File(Files.createTempDirectory("shield").toFile(), "data.json").also {
        File("../stubs/shield_data.json").copyTo(it)
    }
    /**
     * stub() returns only once a TCP connect to the port succeeds, after at most about ten seconds
     * of polling.
     */
    private val server = stub("shield_server.py", "--port", "$port", "--data", data.path) { listening(port) }
    /**
     * Both the bastion API and the auth API are served by the one stub on the same port.
     */
    private val client = ShieldClient("http://127.0.0.1:$port/api/v1/bastion/", "http://127.0.0.1:$port/api/auth/")
    private val m = manager()

    @AfterTest
    fun stop() = server.destroy()

    /**
     * Asks the stub script itself for the current TOTP code of the secret the stub data uses. The
     * code is read from the script's standard output with surrounding whitespace trimmed.
     */
    private fun totp(): String =
        ProcessBuilder("python3", "../stubs/shield_server.py", "--totp", "JBSWY3DPEHPK3PXP").start().inputStream.bufferedReader().readText().trim()

    /** What the screen does once the server answered: complete, import as shield.conf, bring up. */
    private suspend fun finish(serverConfig: String, privateKey: String): String {
        // The server's config must never carry a private key; the one generated in the test is
        // added only by completedText.
        assertFalse("PrivateKey" in serverConfig)
        // If importTunnel returns no name, the !! fails the test here rather than later.
        val name = importTunnel(m, settings(), Enrollment.completedText(serverConfig, privateKey))!!
        bringTunnelUp(m, name)
        return name
    }

    /**
     * Reads back the key the store actually saved, as base64, so it can be compared with the
     * generated one.
     */
    private fun storedKey(name: String) = runBlocking { m.store.load(name).iface.privateKey.toBase64() }

    @Test
    fun linkWithACodeWrongCodeFirst() = runBlocking<Unit> {
        // The token is taken out of the link; if claimToken finds none, the !! fails the test.
        val token = Enrollment.claimToken("https://shield.vendor.example/c/LinkWithCode0123456789")!!
        val info = requestClaimInfo(client, token)
        assertTrue(info.mfaRequired)
        assertEquals(listOf("totp", "recovery"), info.usable)
        // Only the public half goes to the server; the private half stays here for finish().
        val (private, public) = KeyPairJvm.generate()
        // Each call sends a totp claim with the given code through requestWithState. The device
        // state is built from appVersion on each attempt.
        val claim = { code: String ->
            requestWithState({ p, ds -> client.claim(token, Enrollment.ClaimRequest(p, "pc", "id-1", "linux", code, "totp").withState(ds)) },
                public, { Enrollment.DeviceState.of(null, appVersion) })
        }
        // A wrong code must fail with an EnrollException that explain() maps to the authentication
        // message.
        val refused = assertFailsWith<EnrollException> { claim("000000") }
        assertEquals(Strings.t("shield_err_auth"), explain(refused))
        // The retry uses a live code from the stub, and the returned config is completed with the
        // local private key.
        val name = finish(claim(totp()), private)
        assertEquals("bern", name)
        assertEquals(private, storedKey(name))
        assertTrue(m.profileOf(name)!!.fromShield)
        assertEquals(TunnelState.UP, m.tunnels.value.single().state)
        // The link worked once.
        assertEquals(EnrollException.Kind.TOKEN_USED, assertFailsWith<EnrollException> { requestClaimInfo(client, token) }.kind)
    }

    @Test
    fun accountWithASecondFactorThenActivation() = runBlocking<Unit> {
        val email = mutableStateOf("anna@example.org")
        val password = mutableStateOf("correct horse")
        val peers = mutableStateOf<List<Enrollment.Peer>>(emptyList())
        val pending = mutableStateOf<Enrollment.LoginResponse?>(null)
        val method = mutableStateOf("")
        val error = mutableStateOf("")
        val busy = mutableStateOf(true)
        // After the login, pending must hold the response that asks for a second factor, method
        // must be "totp" and the password field must be cleared.
        loginFlow(client, email, password, peers, pending, method, error, busy)
        val login = assertNotNull(pending.value)
        assertEquals("totp", method.value)
        assertEquals("", password.value)
        val code = mutableStateOf("RC-1111-2222")
        // The test switches from the offered totp method to a recovery code before sending the
        // second factor.
        method.value = "recovery"
        enrollWithCode(client, login, code, method, pending, peers, error, busy)
        assertEquals("", error.value)
        assertEquals(listOf("p-anna-laptop", "p-anna-lab"), peers.value.map { it.peerId })
        assertTrue(Enrollment.isInUse(peers.value[1]))
        val (private, public) = KeyPairJvm.generate()
        // Activation sends the new public key for the chosen peer; the config comes back without a
        // private key.
        val config = client.activate("p-anna-laptop", Enrollment.ActivateRequest(public, "id-1", "pc", "linux"))
        val name = finish(config, private)
        assertEquals("zurich", name)
        assertEquals(private, storedKey(name))
        // The peer list is fetched again to see that the server now records the activation.
        assertNotNull(requestPeersAgain().first { it.peerId == "p-anna-laptop" }.activatedAt)
    }

    private fun requestPeersAgain() = client.peers()

    @Test
    fun everyKindHasItsOwnMessage() {
        // One message is built for each Kind; they must all differ and none may be an untranslated
        // "shield_" key.
        val messages = EnrollException.Kind.entries.map { explain(EnrollException(it, "m")) }
        assertEquals(messages.size, messages.toSet().size)
        assertTrue(messages.none { it.startsWith("shield_") })
    }
}
