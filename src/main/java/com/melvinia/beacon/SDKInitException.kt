package com.melvinia.beacon

/**
 * Thrown when the Beacon is set up or opened with arguments it cannot work with.
 */
class SDKInitException(message: String) : RuntimeException(message)
