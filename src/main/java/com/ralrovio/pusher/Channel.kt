/*
 * Lets callers bind a lambda to a named event on a subscribed channel.
 */
package com.ralrovio.pusher

interface Channel {
  fun bind(eventName: String, listener: (PusherEvent) -> Unit)
}
