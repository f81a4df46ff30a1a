/*
 * Adapts a library private channel. trigger forwards straight to the library, and bind registers a
 * PrivateChannelEventListener whose onEvent wraps each event in PusherEvent before calling the
 * lambda.
 */
package com.ralrovio.pusher

import com.pusher.client.channel.PrivateChannelEventListener

class PrivateChannelImpl(
  private val delegate: com.pusher.client.channel.PrivateChannel
) : PrivateChannel {
  override fun bind(
    eventName: String,
    listener: (PusherEvent) -> Unit
  )  {
    delegate.bind(eventName, PrivateChannelEventListenerImpl(listener))
  }

  override fun trigger(eventName: String, data: String?) {
    delegate.trigger(eventName, data)
  }

  class PrivateChannelEventListenerImpl(
    private val listener: (PusherEvent) -> Unit
  ) : PrivateChannelEventListener {
    override fun onEvent(event: com.pusher.client.channel.PusherEvent) {
      listener(PusherEvent(event))
    }

    /**
     * The subscription and authentication callbacks have empty bodies, so the lambda receives only
     * events.
     */
    override fun onSubscriptionSucceeded(channelName: String) {}

    override fun onAuthenticationFailure(message: String, e: Exception) {}
  }
}
