/*
 * Adapts a ConnectionEventListener to the client library's listener interface. State changes are
 * wrapped in ConnectionStateChange, and errors pass through unchanged; Pusher.connect builds one
 * for each listener it receives.
 */
package com.ralrovio.pusher

internal class DelegateConnectionEventListener(
  private val delegate: ConnectionEventListener
): com.pusher.client.connection.ConnectionEventListener {
  override fun onConnectionStateChange(change: com.pusher.client.connection.ConnectionStateChange) {
    delegate.onConnectionStateChange(ConnectionStateChange(change))
  }

  override fun onError(message: String, code: String?, e: Exception?) {
    delegate.onError(message, code, e)
  }
}
