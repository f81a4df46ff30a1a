/*
 * Converts connection states between this package's ConnectionState and the client library's enum,
 * matching name for name in both directions. ConnectionStateChange uses valueOf when it reads
 * states, and Pusher.connect uses toPusher on the states it passes on. At both call sites a null
 * state stays null through ?.let or ?., so these functions only ever see non-null values.
 */
package com.ralrovio.pusher

/**
 * Declared on the companion so that calls read as ConnectionState.valueOf(x), next to the enum's
 * own String-based valueOf.
 */
fun ConnectionState.Companion.valueOf(delegate: com.pusher.client.connection.ConnectionState): ConnectionState {
  return when (delegate) {
    com.pusher.client.connection.ConnectionState.CONNECTING -> ConnectionState.CONNECTING
    com.pusher.client.connection.ConnectionState.CONNECTED -> ConnectionState.CONNECTED
    com.pusher.client.connection.ConnectionState.DISCONNECTING -> ConnectionState.DISCONNECTING
    com.pusher.client.connection.ConnectionState.DISCONNECTED -> ConnectionState.DISCONNECTED
    com.pusher.client.connection.ConnectionState.RECONNECTING -> ConnectionState.RECONNECTING
    com.pusher.client.connection.ConnectionState.ALL -> ConnectionState.ALL
  }
}

fun ConnectionState.toPusher(): com.pusher.client.connection.ConnectionState {
  return when (this) {
    ConnectionState.CONNECTING -> com.pusher.client.connection.ConnectionState.CONNECTING
    ConnectionState.CONNECTED -> com.pusher.client.connection.ConnectionState.CONNECTED
    ConnectionState.DISCONNECTING -> com.pusher.client.connection.ConnectionState.DISCONNECTING
    ConnectionState.DISCONNECTED -> com.pusher.client.connection.ConnectionState.DISCONNECTED
    ConnectionState.RECONNECTING -> com.pusher.client.connection.ConnectionState.RECONNECTING
    ConnectionState.ALL -> com.pusher.client.connection.ConnectionState.ALL
  }
}
