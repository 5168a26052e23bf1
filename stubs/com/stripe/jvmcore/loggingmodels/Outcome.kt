/*
 * Stand-in for a library of the card reader SDK that is not to be fetched here.
 * How a timed attempt ended.
 */
package com.stripe.jvmcore.loggingmodels

sealed class Outcome {
    object Ok : Outcome() {
        override fun toString() = "Ok"
    }

    object GenericError : Outcome() {
        override fun toString() = "GenericError"
    }
}
