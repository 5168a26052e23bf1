/*
 * Stand-in for a library of the card reader SDK that is not to be fetched here.
 * A logger named after its class, writing to standard error.
 */
package com.stripe.jvmcore.logging.terminal.log

class Log private constructor(private val tag: String) {
    fun e(message: String, throwable: Throwable) {
        System.err.println("E/$tag: $message: $throwable")
    }

    companion object {
        fun getLogger(clazz: Class<*>): Log = Log(clazz.simpleName)
    }
}
