package com.ralrovio.pusher

/**
 * Kotlin-side listener; DelegateConnectionEventListener adapts it to the Pusher client listener
 * interface.
 */
interface ConnectionEventListener {
  /**
   * Called when the connection state changes
   *
   * @param change State change details
   */
  fun onConnectionStateChange(change: ConnectionStateChange)

  /**
   * Called when an error occurs on a Pusher connection.
   *
   * @param message Description of what happened
   * @param code Error code
   * @param e Related exception, or null
   */
  fun onError(message: String, code: String?, e: Exception?)
}
