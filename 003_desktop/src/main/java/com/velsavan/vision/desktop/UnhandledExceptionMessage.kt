package com.velsavan.vision.desktop

/**
 * Log message for unhandled coroutine exceptions.
 */
private fun unhandledExceptionMessage(): String =
    "Unhandled coroutine exception"
