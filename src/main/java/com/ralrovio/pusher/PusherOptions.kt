package com.ralrovio.pusher

/**
 * The delegate is public because the Pusher constructor needs the client options directly.
 */
class PusherOptions(val delegate: com.pusher.client.PusherOptions) {

  /**
   * PusherOptions constructor
   */
  constructor() : this(com.pusher.client.PusherOptions())

  /**
   * Set the cluster to connect to.
   *
   * @param cluster The cluster to connect to
   */
  fun cluster(cluster: String): PusherOptions {
    // Each setter mutates the shared delegate and returns this to allow chained calls.
    delegate.setCluster(cluster)
    return this
  }

  /**
   * Set the host name to connect to.
   *
   * Must include only the hostname and optionally port,
   * no protocol scheme or path as that will be set
   * independently of this.
   *
   * @param host Hostname of the server to connect to
   */
  fun host(host: String): PusherOptions {
    delegate.setHost(host)
    return this
  }

  /**
   * Set whether all communications with Pusher's services
   * should be done over TLS.
   *
   * @param useTls Whether to use TLS
   */
  fun useTls(useTls: Boolean): PusherOptions {
    delegate.setUseTLS(useTls)
    return this
  }

  /**
   * Set the port to use when connecting over plain WebSockets.
   *
   * @param port Port number to connect to
   */
  fun wsPort(port: Int): PusherOptions {
    // Used only when TLS is off; wssPort applies when TLS is on.
    delegate.setWsPort(port)
    return this
  }

  /**
   * Set the port to use when connecting over secure WebSockets.
   *
   * @param port Port number to connect to
   */
  fun wssPort(port: Int): PusherOptions {
    delegate.setWssPort(port)
    return this
  }

  /**
   * Set the authorizer to use for endpoint authorization
   *
   * @param authorizer Authorizer instance
   */
  fun setAuthorizer(authorizer: Authorizer): PusherOptions {
    // Adapts the Authorizer interface to the client's functional channel authorizer, so any
    // implementation, not only HttpAuthorizer, can be used.
    delegate.setChannelAuthorizer { channelName, socketId ->
      authorizer.authorize(channelName, socketId)
    }
    return this
  }
}
