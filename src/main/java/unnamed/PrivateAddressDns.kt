package unnamed

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * DNS lookup that fails when any resolved address is private, so a host cannot be rebound to an
 * internal address after it was checked.
 */
internal class PrivateAddressDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val all = try {
            InetAddress.getAllByName(hostname).toList()
        } catch (e: NullPointerException) {
            val broken = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
            broken.initCause(e)
            throw broken
        }
        // A single private address rejects the whole lookup; addresses are not filtered.
        val denied = all.firstOrNull { NativeBridge.isPrivateAddress(it) }
        if (denied != null) {
            throw UnknownHostException(
                "Blocked DNS rebinding: $hostname resolves to private address ${denied.hostAddress}"
            )
        }
        return all
    }
}
