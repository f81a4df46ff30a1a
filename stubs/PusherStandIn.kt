/*
 * Stand-in for Pusher's Channels service, which these machines cannot reach; not Pusher's own
 * server. It serves, on 127.0.0.1 only, the Channels WebSocket protocol as the Java client 2.4.4
 * uses it, and an HTTP endpoint standing in for an app's authorization endpoint that signs private
 * channels. It backs the tests and the example, and is never built into the library's jar.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * The app [key] and [secret], the bearer [token] that the authorization endpoint asks for, and the
 * ports; port 0 takes a free one.
 */
class PusherStandIn(
  val key: String = "app-key",
  private val secret: String = "app-secret",
  private val token: String = "stand-in-token",
  wsPort: Int = 0,
  authPort: Int = 0
) : WebSocketServer(InetSocketAddress("127.0.0.1", wsPort)) {
  private val gson = Gson()
  private val started = CountDownLatch(1)
  private val socketIds = AtomicLong()
  private val channels = ConcurrentHashMap<String, MutableSet<WebSocket>>()
  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", authPort), 0)
  private var failure: Exception? = null

  /** The authorization endpoint, for HttpAuthorizer. */
  val authEndpoint: String
    get() = "http://127.0.0.1:${http.address.port}/pusher/auth"

  init {
    http.createContext("/pusher/auth", ::authorizeRequest)
    isReuseAddr = true
  }

  /** Starts both servers and returns once the WebSocket port is bound, or throws why it is not. */
  override fun start() {
    super.start()
    started.await()
    failure?.let { throw it }
    http.start()
  }

  override fun stop() {
    http.stop(0)
    super.stop()
  }

  /** The auth string that a `private-` subscription of [socketId] to [channelName] must carry. */
  fun auth(socketId: String, channelName: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
    val signature = mac.doFinal("$socketId:$channelName".toByteArray())
    return "$key:" + signature.joinToString("") { "%02x".format(it) }
  }

  /** How many connections have joined [channelName]. */
  fun subscribers(channelName: String): Int = channels[channelName]?.size ?: 0

  /** Sends a server event to every subscriber of [channelName]. */
  fun trigger(channelName: String, eventName: String, data: String) {
    channels[channelName]?.forEach { send(it, eventName, data, channelName) }
  }

  override fun onStart() {
    started.countDown()
  }

  override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
    if (handshake.resourceDescriptor.substringBefore('?') != "/app/$key") {
      val message = "App key not in this app: ${handshake.resourceDescriptor}"
      send(conn, "pusher:error", mapOf("code" to 4001, "message" to message))
      conn.close(4001, message)
      return
    }
    val socketId = "${socketIds.incrementAndGet()}.${Random.nextInt(1_000_000)}"
    conn.setAttachment(socketId)
    send(conn, "pusher:connection_established",
      gson.toJson(mapOf("socket_id" to socketId, "activity_timeout" to 120)))
  }

  override fun onMessage(conn: WebSocket, message: String) {
    val json = JsonParser.parseString(message).asJsonObject
    val event = json["event"].asString
    when {
      event == "pusher:ping" -> send(conn, "pusher:pong", "{}")
      event == "pusher:subscribe" -> subscribe(conn, json["data"].asJsonObject)
      event == "pusher:unsubscribe" ->
        channels[json["data"].asJsonObject["channel"].asString]?.remove(conn)
      event.startsWith("client-") -> {
        val channelName = json["channel"].asString
        val members = channels[channelName].orEmpty()
        if (channelName.startsWith("private-") && conn in members)
          members.filter { it != conn }.forEach { it.send(message) }
      }
    }
  }

  private fun subscribe(conn: WebSocket, data: JsonObject) {
    val channelName = data["channel"].asString
    if (channelName.startsWith("private-") &&
      data["auth"]?.asString != auth(conn.getAttachment(), channelName)) {
      send(conn, "pusher:error", mapOf("message" to "Invalid signature for $channelName"))
      return
    }
    channels.computeIfAbsent(channelName) { ConcurrentHashMap.newKeySet() }.add(conn)
    send(conn, "pusher_internal:subscription_succeeded", "{}", channelName)
  }

  override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
    channels.values.forEach { it.remove(conn) }
  }

  override fun onError(conn: WebSocket?, ex: Exception) {
    if (conn != null) return System.err.println("stand-in: $ex")
    failure = ex
    started.countDown()
  }

  private fun send(conn: WebSocket, event: String, data: Any, channelName: String? = null) {
    conn.send(gson.toJson(mapOf("event" to event, "channel" to channelName, "data" to data)))
  }

  /** `POST /pusher/auth` with `channel_name` and `socket_id`, signed for a bearer of [token]. */
  private fun authorizeRequest(exchange: HttpExchange) = exchange.use {
    val form = it.requestBody.reader().readText().split('&').associate { field ->
      URLDecoder.decode(field.substringBefore('='), "UTF-8") to
        URLDecoder.decode(field.substringAfter('='), "UTF-8")
    }
    val allowed = it.requestMethod == "POST" &&
      it.requestHeaders.getFirst("Authorization") == "Bearer $token"
    val body = if (allowed)
      gson.toJson(mapOf("auth" to auth(form.getValue("socket_id"), form.getValue("channel_name"))))
    else
      "{\"error\":\"Forbidden\"}"
    val bytes = body.toByteArray()
    it.responseHeaders.add("Content-Type", "application/json")
    it.sendResponseHeaders(if (allowed) 200 else 403, bytes.size.toLong())
    it.responseBody.write(bytes)
  }
}

/**
 * Serves with the settings `[key] [secret] [token] [wsPort] [authPort]`, then triggers each line
 * `channel event data` read from standard input. The end of input leaves the server running.
 */
fun main(args: Array<String>) {
  val (key, secret, token, wsPort, authPort) =
    listOf("app-key", "app-secret", "stand-in-token", "6001", "6002")
      .mapIndexed { i, default -> args.getOrElse(i) { default } }
  val server = PusherStandIn(key, secret, token, wsPort.toInt(), authPort.toInt())
  server.start()
  println("Pusher stand-in: ws://127.0.0.1:${server.port}/app/$key, auth ${server.authEndpoint}, " +
    "secret $secret, token $token")
  println("Type lines `channel event data` to trigger server events.")
  generateSequence(::readLine).forEach { line ->
    val parts = line.trim().split(' ', limit = 3)
    if (parts.size == 3) server.trigger(parts[0], parts[1], parts[2])
  }
  Thread.currentThread().join()
}
