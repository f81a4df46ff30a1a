package com.ralrovio.pusher

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Instances of this class are used to manage the
 * connection to Pusher's servers.
 */
class Pusher(private val delegate: com.pusher.client.Pusher) {

  constructor(apiKey: String) : this(com.pusher.client.Pusher(apiKey))

  constructor(
    apiKey: String,
    options: PusherOptions
  ) : this(com.pusher.client.Pusher(apiKey, options.delegate))

  /**
   * Connect to Pusher's servers
   */
  fun connect() {
    delegate.connect()
  }

  /**
   * Connect to Pusher's servers and notify the listener about the given states.
   *
   * @param eventListener An eventListener for any of the specified states
   * @param connectionStates A list of connection states the eventListener will listen out for. Check {@link com.pusher.client.connection.ConnectionState} for the full details of each.
   */
  fun connect(
    eventListener: ConnectionEventListener?,
    vararg connectionStates: ConnectionState?
  ) {
    // A null listener is passed as null instead of being wrapped.
    delegate.connect(
      eventListener?.let {
        DelegateConnectionEventListener(it)
      },
      *connectionStates.map { it?.toPusher() }.toTypedArray()
    )
  }

  fun disconnect() {
    delegate.disconnect()
  }

  fun subscribe(channelName: String): Channel {
    return ChannelImpl(delegate.subscribe(channelName))
  }

  fun subscribePrivate(channelName: String): PrivateChannel {
    return PrivateChannelImpl(delegate.subscribePrivate(channelName))
  }

  fun unsubscribe(channelName: String) {
    delegate.unsubscribe(channelName)
  }
}

/**
 * Suspends until the first CONNECTED change, or fails on the first error.
 */
suspend fun Pusher.awaitConnect(): ConnectionStateChange = suspendCoroutine { continuation ->
  // The client calls listeners on its one event thread; later errors and reconnects are ignored.
  var resumed = false
  connect(
    object : ConnectionEventListener {
      override fun onConnectionStateChange(change: ConnectionStateChange) {
        // Other states are ignored; only CONNECTED resumes the coroutine.
        if (change.currentState == ConnectionState.CONNECTED && !resumed) {
          resumed = true
          continuation.resume(change)
        }
      }

      override fun onError(
        message: String,
        code: String?,
        e: Exception?
      ) {
        if (!resumed) {
          resumed = true
          continuation.resumeWithException(ConnectionException(message, code, e))
        }
      }
    },
    ConnectionState.CONNECTED
  )
}
