package swiss.cybetower.connect.desktop.ui

import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient

/** Reloads the peer list from the client. */
suspend fun reloadPeers(client: ShieldClient): List<Enrollment.Peer> = client.peers()
