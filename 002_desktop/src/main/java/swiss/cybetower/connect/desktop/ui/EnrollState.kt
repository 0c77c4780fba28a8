package swiss.cybetower.connect.desktop.ui

import androidx.compose.runtime.MutableState
import swiss.cybetower.connect.core.enroll.Enrollment

// Reads and writes of the enrollment screen's state cells, named after what they hold.

fun readEmail(email: MutableState<String>): String = email.value.trim()
/**
 * Returned as typed. Unlike email and code, the password is not trimmed.
 */
fun readPassword(password: MutableState<String>): String = password.value
fun readCode(code: MutableState<String>): String = code.value.trim()
fun readMethod(method: MutableState<String>): String = method.value
/**
 * The writers only set the cell and validate nothing.
 */
fun writePassword(password: MutableState<String>, value: String) { password.value = value }
fun writePending(pending: MutableState<Enrollment.LoginResponse?>, value: Enrollment.LoginResponse?) { pending.value = value }
fun writeMethod(method: MutableState<String>, value: String) { method.value = value }
fun writePeers(peers: MutableState<List<Enrollment.Peer>>, value: List<Enrollment.Peer>) { peers.value = value }
fun writeError(error: MutableState<String>, value: String) { error.value = value }
fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
