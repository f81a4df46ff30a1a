package com.ralrovio.pusher

class PusherEvent(private val delegate: com.pusher.client.channel.PusherEvent) {

  /**
   * Get the user ID attached to this event
   *
   * @return User ID
   */
  val userId: String?
    get() = delegate.userId

  /**
   * Get the channel on which this event was received
   *
   * @return Channel name string
   */
  val channelName: String
    get() = delegate.channelName

  /**
   * Get the name of the event that occurred
   *
   * @return Event name string
   */
  val eventName: String
    get() = delegate.eventName

  /**
   * Get the data for this event
   *
   * @return Data string
   */
  val data: String
    get() = delegate.data

  /**
   * Looks up a raw event property by key, such as a field not exposed as a named property.
   */
  operator fun get(key: String): Any? = delegate.getProperty(key)

  /**
   * Delegates so the text matches the client event's own formatting.
   */
  override fun toString(): String = delegate.toString()
}
