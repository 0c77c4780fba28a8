package swiss.cybetower.connect.desktop

/** Tests the tunnel's DNS servers. */
internal suspend fun testTunnelDns(
    manager: DesktopTunnelManager,
    tn: TunnelItem,
) {
    // There is no dispatcher switch here, so this runs on the caller's context.
    manager.testDns(tn.name)
}
