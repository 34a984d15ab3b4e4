/*
 * Supplies stateless string helpers for a file-store sign-in: matching app kinds by prefix,
 * listing the distinct server addresses to try, moving a browser login URL onto another address
 * prefix, and reducing URLs to a normalized origin for comparison.
 */
package org.zalvotix.cloudsignin

import java.net.URI

/**
 * Pure helpers for choosing and comparing the addresses a file-store sign-in uses.
 */
object CloudAddresses {
    /** True when [app] names an ownCloud or Nextcloud kind. */
    fun isFileApp(app: String): Boolean =
        app.startsWith("owncloud") || app.startsWith("nextcloud")

    /** The candidate server addresses, original first. Trimmed, trailing slashes dropped,
     *  blanks skipped, duplicates collapsed; no usable address yields an empty list. */
    fun candidates(address: String?, vpnAddress: String?): List<String> =
        listOfNotNull(address, vpnAddress)
            .map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }.distinct()

    /** Re-aim the browser half of the sign-in flow: when the box's own address differs
     *  (ignoring case) from the address the flow was started at, and the login URL begins
     *  with that start address, replace the beginning with the own address. A missing or
     *  blank own address leaves the URL alone. */
    fun browserLoginUrl(loginUrl: String, startedAt: String, own: String?): String {
        val start = startedAt.trim().trimEnd('/')
        val ownName = own?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return loginUrl
        if (ownName.equals(start, ignoreCase = true)) return loginUrl
        return if (loginUrl.startsWith("$start/", ignoreCase = true))
            ownName + loginUrl.substring(start.length)
        else loginUrl
    }

    /** scheme://host:port, lowercased, trailing dot dropped from the host, port defaulted
     *  from the scheme. Null for anything unreadable. */
    fun origin(url: String?): String? = try {
        val u = URI(url?.trim() ?: return null)
        val scheme = u.scheme?.lowercase() ?: return null
        val host = u.host?.lowercase()?.trimEnd('.') ?: return null
        val port = if (u.port > 0) u.port else if (scheme == "https") 443 else 80
        "$scheme://$host:$port"
    } catch (e: Exception) {
        null
    }
}
