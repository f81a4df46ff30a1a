package com.ralrovio.pusher

import com.pusher.client.util.HttpChannelAuthorizer

/**
 * Implementation of the Authorizer interface
 * that is backed by an endpoint over HTTP(S)
 */
class HttpAuthorizer(endpoint: String) : Authorizer {
  /**
   * The endpoint scheme decides whether isSSL reports true.
   */
  private val delegate = HttpChannelAuthorizer(endpoint)

  /**
   * Set the headers to send to the authorization server.
   *
   * @param headers The headers to send
   */
  fun setHeaders(headers: Map<String, String>) {
    // Headers are passed straight to the client authorizer and sent with each authorization
    // request.
    delegate.setHeaders(headers)
  }

  /**
   * Check whether the authorizer is configured to connect over HTTPS
   *
   * @return Whether the connection is over SSL (HTTPS)
   */
  fun isSSL(): Boolean = delegate.isSSL()

  override fun authorize(channelName: String, socketId: String): String {
    // Returns the client authorizer's token string unchanged for the given channel and socket.
    return delegate.authorize(channelName, socketId)
  }
}
