/*
 * Binds through the library channel and wraps each delivered event in PusherEvent for the lambda.
 */
package com.ralrovio.pusher

class ChannelImpl(private val delegate: com.pusher.client.channel.Channel) : Channel {
  override fun bind(eventName: String, listener: (PusherEvent) -> Unit) {
    delegate.bind(eventName) {
      listener(PusherEvent(it))
    }
  }
}
