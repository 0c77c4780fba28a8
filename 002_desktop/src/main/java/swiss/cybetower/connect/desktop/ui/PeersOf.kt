package swiss.cybetower.connect.desktop.ui

import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient

/** The peer list reported by the client. */
suspend fun peersOf(client: ShieldClient): List<Enrollment.Peer> = client.peers()
