package swiss.cybetower.connect.core

/** The `[Interface]` section: this device's key, its tunnel addresses, resolvers and MTU. */
data class WgInterface(
    val privateKey: WgKey,
    val addresses: List<String> = emptyList(),
    val dns: List<String> = emptyList(),
    val mtu: Int? = null,
    val listenPort: Int? = null,
)
