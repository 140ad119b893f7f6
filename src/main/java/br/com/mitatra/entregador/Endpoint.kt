/*
 * Validates server addresses: valid rejects any unparsable URI and accepts only https with a host,
 * an /index.php path and no user info, query or fragment.
 */
package br.com.mitatra.entregador

import java.net.URI

object Endpoint {
    fun valid(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.userInfo == null && uri.query == null && uri.fragment == null &&
            !uri.host.isNullOrBlank() && uri.path.endsWith("/index.php") &&
            uri.scheme == "https"
    }.getOrDefault(false)

    fun privateIpv4(host: String): Boolean {
        val parts = host.split('.')
        if (parts.size != 4) return false
        val octets = parts.map { it.toIntOrNull() ?: return false }
        if (octets.any { it !in 0..255 }) return false
        return octets[0] == 10 ||
            octets[0] == 172 && octets[1] in 16..31 ||
            octets[0] == 192 && octets[1] == 168
    }
}
