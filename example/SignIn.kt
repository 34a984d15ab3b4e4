/*
 * One short example of a caller of the library: signs a file-store app in through Login Flow v2.
 * Arguments: app address [vpnAddress [ownAddress]]. Try it against stubs/LoginServer.kt.
 */
import java.io.IOException

import okhttp3.OkHttpClient

import org.zalvotix.cloudsignin.CloudAddresses
import org.zalvotix.cloudsignin.LoginFlow

/** Tries each candidate address in turn and prints the credentials of the first sign-in. */
fun main(args: Array<String>) {
    if (!CloudAddresses.isFileApp(args[0])) return println("${args[0]} is no file store")
    val flow = LoginFlow(OkHttpClient(), "cloudsignin-example")
    for (candidate in CloudAddresses.candidates(args[1], args.getOrNull(2))) {
        val session = try {
            flow.start(candidate)
        } catch (e: IOException) {
            println("$candidate: $e")
            continue
        }
        val url = CloudAddresses.browserLoginUrl(session.loginUrl, candidate, args.getOrNull(3))
        println("Open to grant access: $url")
        var poll = flow.poll(session)
        while (poll !is LoginFlow.Poll.Done) {
            Thread.sleep(1_000)
            poll = flow.poll(session)
        }
        val server = poll.server.ifEmpty { candidate }
        println("login name: ${poll.loginName}\napp password: ${poll.appPassword}\nserver: $server")
        val matches = CloudAddresses.origin(server) == CloudAddresses.origin(candidate)
        println("origin matches: $matches")
        return
    }
    println("No address offered a sign-in")
}
