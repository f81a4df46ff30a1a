/*
 * Throws the client library's AuthorizationFailureException around the given cause and never
 * returns.
 */
package com.ralrovio.pusher

import com.pusher.client.AuthorizationFailureException

fun throwAuthorizationFailureException(cause: Exception): Nothing {
    throw AuthorizationFailureException(cause)
}
