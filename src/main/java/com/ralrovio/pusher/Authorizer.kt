package com.ralrovio.pusher

/**
 * An interface for authorizing private/presence channel operations.
 */
interface Authorizer {
  /**
   * Authorize a user for access to the channel
   *
   * @param channelName The name of the channel to authorize for
   * @param socketId The socket ID to authorize for
   *
   * @return The authorization token for the channel for the user
   */
  fun authorize(channelName: String, socketId: String): String
}
