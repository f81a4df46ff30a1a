/*
 * A channel that can also send events by name with optional string data.
 */
package com.ralrovio.pusher

interface PrivateChannel : Channel {
  fun trigger(eventName: String, data: String?)
}
