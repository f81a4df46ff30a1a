/*
 * Example of this library's calls, run against the Pusher stand-in in stubs/ (see the README).
 * Arguments: `[host] [port] [key] [authEndpoint] [token] [publicChannel] [privateChannel]`, with
 * defaults that match the stand-in's.
 */
package example

import com.ralrovio.pusher.HttpAuthorizer
import com.ralrovio.pusher.Pusher
import com.ralrovio.pusher.PusherOptions
import com.ralrovio.pusher.awaitConnect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun main(args: Array<String>) {
  // A missing argument falls back to the default at its position, so a single argument replaces
  // only the host.
  val settings = listOf(
    "127.0.0.1", "6001", "app-key", "http://127.0.0.1:6002/pusher/auth", "stand-in-token",
    "my-channel", "private-chat"
  ).mapIndexed { i, default -> args.getOrElse(i) { default } }
  val (host, port, key, endpoint, token) = settings
  // Kotlin lists destructure into at most five components, so the channel names are taken after
  // dropping the first five.
  val (publicChannel, privateChannel) = settings.drop(5)

  val authorizer = HttpAuthorizer(endpoint)
  authorizer.setHeaders(mapOf("Authorization" to "Bearer $token"))
  val options = PusherOptions().host(host).wsPort(port.toInt()).useTls(false)
    .setAuthorizer(authorizer)
  val pusher = Pusher(key, options)
  val change = pusher.awaitConnect()
  println("${change.previousState} -> ${change.currentState}")

  pusher.subscribe(publicChannel).bind("my-event") { println(it) }
  val chat = pusher.subscribePrivate(privateChannel)
  chat.bind("client-message") { println(it) }
  println("Type lines to send them to $privateChannel as client-message.")
  // awaitConnect resumes on the client's event thread; reading input there would hold back events.
  withContext(Dispatchers.IO) {
    generateSequence(::readLine).forEach { line ->
      runCatching { chat.trigger("client-message", line) }.onFailure { println(it.message) }
    }
  }
  // This is reached only at the end of input, when readLine gives null.
  pusher.disconnect()
}
