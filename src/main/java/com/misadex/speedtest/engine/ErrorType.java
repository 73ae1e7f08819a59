package com.misadex.speedtest.engine;

/**
 * Why a transfer ended early.
 */
public enum ErrorType {
    /** stop() closed the socket. */
    FORCE_CLOSE_SOCKET,
    /** The host could not be reached, or the connection broke. */
    CONNECTION_ERROR,
    /** The server answered with something other than 200 OK. */
    BAD_RESPONSE
}
