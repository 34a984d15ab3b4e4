/*
 * Tests the address helpers: app kinds, candidate lists, re-aimed login URLs and origins.
 */
package org.zalvotix.cloudsignin

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

import org.zalvotix.cloudsignin.CloudAddresses.browserLoginUrl
import org.zalvotix.cloudsignin.CloudAddresses.candidates
import org.zalvotix.cloudsignin.CloudAddresses.isFileApp
import org.zalvotix.cloudsignin.CloudAddresses.origin

/**
 * Surrounding spaces and any run of trailing slashes are dropped, and the first argument's entry
 * comes first.
 */
class CloudAddressesTest {
    @Test
    fun fileAppsAreTheOwncloudAndNextcloudKinds() {
        assertTrue(isFileApp("owncloud") && isFileApp("nextcloud-hub"))
        assertFalse(isFileApp("calendar"))
    }

    @Test
    fun candidatesAreTrimmedDistinctAndOriginalFirst() {
        assertEquals(listOf("http://a", "http://b"), candidates(" http://a// ", "http://b/"))
        assertEquals(listOf("http://a"), candidates("http://a", "http://a/"))
        // A blank or null address yields no candidate at all.
        assertEquals(emptyList(), candidates("  ", null))
        assertEquals(emptyList(), candidates(null, null))
    }

    @Test
    fun browserLoginUrlMovesOntoTheOwnAddress() =
        assertEquals("http://c/f", browserLoginUrl("http://A/f", "http://a/", "http://c/"))

    @Test
    fun browserLoginUrlIsLeftAloneWithoutAnotherOwnAddressOrAMatchingStart() {
        val url = "http://a/flow/t"
        // An own address that equals the candidate in any case, is blank or is null leaves the URL
        // unchanged.
        for (own in listOf("HTTP://A", " ", null)) {
            assertEquals(url, browserLoginUrl(url, "http://a", own))
        }
        assertEquals(url, browserLoginUrl(url, "http://b", "http://c"))
    }

    @Test
    fun originIsNormalized() {
        // Scheme and host are lowercased, the host's trailing dot and the path are dropped, and
        // the scheme's default port is filled in.
        assertEquals("https://box.lan:443", origin(" HTTPS://Box.LAN./remote.php"))
        assertEquals("http://box.lan:80", origin("http://box.lan"))
        assertEquals("http://box.lan:8080", origin("http://box.lan:8080/x"))
    }

    @Test
    fun originIsNullForUnreadableOrMissingUrls() {
        for (url in listOf("http://bad host/", "box.lan", null)) assertNull(origin(url))
    }
}
