/*
 * Tests the library's Pusher wrapper end to end against one PusherStandIn server that the class
 * starts on free ports and shares across all tests. Each test builds clients through `pusher`,
 * waits on blocking queues filled from the client's callbacks, and uses `eventually` to wait for
 * state that the server updates asynchronously, such as its subscriber counts. Every client is
 * recorded in `opened` so that `stop` can disconnect it before the server shuts down.
 */
package com.ralrovio.pusher

import com.pusher.client.AuthorizationFailureException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.Timeout
import stubs.PusherStandIn

/**
 * Each job of the library against the Pusher stand-in in stubs/, started here on free ports.
 */
@Timeout(30)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PusherTest {
  /**
   * PER_CLASS lifecycle makes this a single server for every test; its token must match the bearer
   * header used by the private-channel test.
   */
  private val standIn = PusherStandIn(token = "test-token").apply { start() }
  private val opened = mutableListOf<Pusher>()

  @AfterAll
  fun stop() {
    opened.forEach { it.disconnect() }
    standIn.stop()
  }

  private fun pusher(key: String = standIn.key, authorizer: Authorizer? = null): Pusher {
    val options = PusherOptions().host("127.0.0.1").wsPort(standIn.port).useTls(false)
    authorizer?.let { options.setAuthorizer(it) }
    return Pusher(key, options).also { opened += it }
  }

  /**
   * `fail` throws, so a missing item ends the test after five seconds instead of returning null.
   */
  private fun <T> LinkedBlockingQueue<T>.next(): T = poll(5, TimeUnit.SECONDS) ?: fail("timed out")

  /** Retries [block] while it throws IllegalStateException, as `check` and an early trigger do. */
  private fun <T> eventually(block: () -> T): T {
    // Up to 200 attempts 20 ms apart, roughly four seconds; the final call outside the loop lets
    // its exception reach the test.
    repeat(200) {
      try {
        return block()
      } catch (e: IllegalStateException) {
        Thread.sleep(20)
      }
    }
    return block()
  }

  /**
   * The server registers a subscription only after handling the client's message, so tests wait
   * for the count before triggering or asserting absence.
   */
  private fun awaitSubscribers(channelName: String, count: Int) =
    eventually { check(standIn.subscribers(channelName) == count) }

  private class Recorder : ConnectionEventListener {
    val changes = LinkedBlockingQueue<Pair<ConnectionState?, ConnectionState?>>()
    val errors = LinkedBlockingQueue<String>()

    override fun onConnectionStateChange(change: ConnectionStateChange) {
      changes += change.previousState to change.currentState
    }

    override fun onError(message: String, code: String?, e: Exception?) {
      errors += message
    }
  }

  @Test
  fun `connect and disconnect report every state change`() {
    val pusher = pusher()
    val recorder = Recorder()
    // Two changes arrive on connect and two on disconnect, so the queue is read twice before and
    // twice after `disconnect`.
    pusher.connect(recorder, ConnectionState.ALL)
    val seen = listOf(recorder.changes.next(), recorder.changes.next())
    pusher.disconnect()
    assertEquals(
      listOf(
        ConnectionState.DISCONNECTED to ConnectionState.CONNECTING,
        ConnectionState.CONNECTING to ConnectionState.CONNECTED,
        ConnectionState.CONNECTED to ConnectionState.DISCONNECTING,
        ConnectionState.DISCONNECTING to ConnectionState.DISCONNECTED
      ),
      seen + listOf(recorder.changes.next(), recorder.changes.next())
    )
  }

  @Test
  fun `awaitConnect returns CONNECTED once, or throws the server's error code`() = runBlocking {
    // Returns a signature the server rejects, so the subscription fails with an error rather than
    // the connection.
    val forged = object : Authorizer {
      override fun authorize(channelName: String, socketId: String) =
        """{"auth":"${standIn.key}:forged"}"""
    }
    val pusher = pusher(authorizer = forged)
    val uncaught = LinkedBlockingQueue<Throwable>()
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    // Any exception escaping a client thread lands in `uncaught`, which must stay empty; the
    // previous handler is restored in `finally`.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
    try {
      assertEquals(ConnectionState.CONNECTED, pusher.awaitConnect().currentState)
      // The refused subscription's error comes after awaitConnect has resumed.
      val recorder = Recorder()
      pusher.connect(recorder)
      pusher.subscribePrivate("private-forged")
      recorder.errors.next()
      assertNull(uncaught.poll(500, TimeUnit.MILLISECONDS))
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    // An unknown key makes the server send code 4001 and close, which `awaitConnect` must surface
    // as a ConnectionException.
    val refused = runCatching { pusher("unknown-key").awaitConnect() }.exceptionOrNull()
    assertEquals("4001", (refused as ConnectionException).code)
  }

  @Test
  fun `a bound event arrives until the channel is unsubscribed`() = runBlocking {
    val pusher = pusher()
    pusher.awaitConnect()
    val events = LinkedBlockingQueue<PusherEvent>()
    pusher.subscribe("news").bind("story") { events += it }
    awaitSubscribers("news", 1)
    standIn.trigger("news", "story", """{"id":1}""")
    val event = events.next()
    assertEquals(
      listOf("news", "story", """{"id":1}""", "story", null, null),
      listOf(
        event.channelName, event.eventName, event.data, event["event"], event.userId, event["missing"]
      )
    )
    assertEquals(true, "\"channel\":\"news\"" in event.toString())

    pusher.unsubscribe("news")
    awaitSubscribers("news", 0)
    // Waiting for zero subscribers first ensures no delivery in the 300 ms window can come from a
    // pending unsubscribe.
    standIn.trigger("news", "story", "late")
    assertNull(events.poll(300, TimeUnit.MILLISECONDS))
  }

  @Test
  fun `a client event on a private channel reaches the other subscriber only`() = runBlocking {
    val http = HttpAuthorizer(standIn.authEndpoint)
    http.setHeaders(mapOf("Authorization" to "Bearer test-token"))
    // Signs with the server's own `auth`, so the two clients reach the channel by different
    // authorizers.
    val own = object : Authorizer {
      override fun authorize(channelName: String, socketId: String) =
        """{"auth":"${standIn.auth(socketId, channelName)}"}"""
    }
    val received = listOf(LinkedBlockingQueue<PusherEvent>(), LinkedBlockingQueue<PusherEvent>())
    // `sender` is the HttpAuthorizer client's channel; the server forwards client events only to
    // other members.
    val (sender, _) = listOf(http, own).mapIndexed { i, authorizer ->
      val pusher = pusher(authorizer = authorizer)
      pusher.awaitConnect()
      pusher.subscribePrivate("private-room").also { it.bind("client-note") { received[i] += it } }
    }
    awaitSubscribers("private-room", 2)
    // A trigger issued too early throws IllegalStateException, so it is retried.
    eventually { sender.trigger("client-note", "hello") }
    assertEquals("hello", received[1].next().data)
    assertNull(received[0].poll(300, TimeUnit.MILLISECONDS))
  }

  @Test
  fun `authorization failures throw AuthorizationFailureException`() {
    assertThrows(AuthorizationFailureException::class.java) {
      // No Authorization header is set, so the endpoint answers 403.
      HttpAuthorizer(standIn.authEndpoint).authorize("private-room", "1.1")
    }
    val cause = IllegalStateException("denied")
    val thrown = assertThrows(AuthorizationFailureException::class.java) {
      throwAuthorizationFailureException(cause)
    }
    assertSame(cause, thrown.cause)
  }

  @Test
  fun `connection states map to the client's and back`() {
    for (state in ConnectionState.values()) {
      // Each enum constant must share its name with the client's and convert back to itself.
      assertEquals(state.name, state.toPusher().name)
      assertEquals(state, ConnectionState.valueOf(state.toPusher()))
    }
  }
}
