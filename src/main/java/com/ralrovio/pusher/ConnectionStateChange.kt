package com.ralrovio.pusher

/**
 * Represents a connection state change event
 */
class ConnectionStateChange(private val delegate: com.pusher.client.connection.ConnectionStateChange) {

  /**
   * Get the previous state
   *
   * @return Previous state
   */
  val previousState: ConnectionState?
    get() = delegate.previousState?.let { ConnectionState.valueOf(it) }

  /**
   * Get the current state
   *
   * @return Current state
   */
  val currentState: ConnectionState?
    get() = delegate.currentState?.let { ConnectionState.valueOf(it) }
}
