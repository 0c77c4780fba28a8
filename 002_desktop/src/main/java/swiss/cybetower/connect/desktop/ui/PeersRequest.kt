package swiss.cybetower.connect.desktop.ui

import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient

/** Fetches the peer list from the client. */
suspend fun requestPeers(client: ShieldClient): List<Enrollment.Peer> = client.peers()
