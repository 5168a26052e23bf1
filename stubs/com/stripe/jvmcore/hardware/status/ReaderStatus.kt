/*
 * Stand-in for a library of the card reader SDK that is not to be fetched here.
 * What a reader reports: its info, or an exception.
 */
package com.stripe.jvmcore.hardware.status

data class ReaderInfo(val serialNumber: String, val firmwareVersion: String)

class ReaderException(message: String) : Exception(message)
