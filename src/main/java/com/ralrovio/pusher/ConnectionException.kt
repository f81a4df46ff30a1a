/*
 * Carries a connection error's message, optional code and cause; awaitConnect throws it.
 */
package com.ralrovio.pusher

class ConnectionException(
  message: String,
  val code: String?,
  cause: Exception?
): Exception(message, cause)
