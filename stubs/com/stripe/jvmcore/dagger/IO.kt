/*
 * Stand-in for a library of the card reader SDK that is not to be fetched here.
 * Qualifies the scheduler for I/O work.
 */
package com.stripe.jvmcore.dagger

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IO
