package com.ralrovio.pusher

/**
 * The connection state
 */
enum class ConnectionState {
  /** Connecting to Pusher **/
  CONNECTING,

  /** Connected to Pusher **/
  CONNECTED,

  /** Disconnecting from Pusher **/
  DISCONNECTING,

  /** Disconnected from Pusher **/
  DISCONNECTED,

  /** Reconnecting to Pusher **/
  RECONNECTING,

  /** All states **/
  ALL;

  /** Receiver for the conversion from the Pusher client states **/
  companion object
}
