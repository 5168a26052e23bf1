/*
 * Asks the reader for its info; the reader answers through the status listener.
 */
package com.stripe.core.hardware

fun interface ReaderInfoController {
    fun readReaderInfo()
}
