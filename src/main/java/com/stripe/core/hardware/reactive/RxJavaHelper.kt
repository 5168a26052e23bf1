/*
 * Bridges Rx streams into suspending calls.
 */
package com.stripe.core.hardware.reactive

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import kotlinx.coroutines.rx3.awaitFirst

object RxJavaHelper {
    /**
     * Subscribes to the observable on the scheduler, then runs block there, and suspends until the
     * first item, which it answers; an error item is thrown. Subscribing first means a reply that
     * block causes at once is not lost.
     */
    suspend fun <T : Any> awaitFirstWithBlock(observable: Observable<T>, scheduler: Scheduler, block: () -> Unit): T =
        observable.mergeWith(Completable.fromAction(block)).subscribeOn(scheduler).awaitFirst()
}
