/*
 * Asks the reader for its info; the reader answers through the status listener.
 */
package com.stripe.core.hardware

interface ReaderInfoController {
    fun readReaderInfo()
}
