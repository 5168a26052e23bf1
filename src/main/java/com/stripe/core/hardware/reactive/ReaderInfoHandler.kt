/*
 * Reads the card reader's info as a suspending call that returns a Result instead of throwing. It
 * asks the controller to read, then takes the first event from the status listener's info or
 * exception streams. A reader exception or a three-second timeout becomes a failed Result. Each
 * attempt is timed on a health logger and records success or a generic error.
 */
package com.stripe.core.hardware.reactive

import androidx.annotation.VisibleForTesting
import com.stripe.core.hardware.ReaderInfoController
import com.stripe.core.hardware.reactive.status.ReactiveReaderStatusListener
import com.stripe.jvmcore.dagger.IO
import com.stripe.jvmcore.hardware.status.ReaderException
import com.stripe.jvmcore.hardware.status.ReaderInfo
import com.stripe.jvmcore.logging.HealthLogger
import com.stripe.jvmcore.logging.HealthLoggerBuilder
import com.stripe.jvmcore.logging.terminal.log.Log
import com.stripe.jvmcore.loggingmodels.Outcome
import com.stripe.proto.terminal.clientlogger.pub.message.health.domains.bbpos.BbposDomain
import com.stripe.proto.terminal.clientlogger.pub.message.health.domains.bbpos.ReaderScope
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeout

@Singleton
class ReaderInfoHandler(
    private val io: Scheduler,
    private val readerInfoController: ReaderInfoController,
    private val readerStatusListener: ReactiveReaderStatusListener,
    healthLoggerBuilder: HealthLoggerBuilder,
    private val logger: Log
) {
    /**
     * This injected constructor builds the logger for this class. The primary constructor takes
     * the logger as an argument.
     */
    @Inject
    constructor(
        @IO io: Scheduler,
        readerInfoController: ReaderInfoController,
        readerStatusListener: ReactiveReaderStatusListener,
        healthLoggerBuilder: HealthLoggerBuilder
    ) : this(
        io,
        readerInfoController,
        readerStatusListener,
        healthLoggerBuilder,
        Log.getLogger(ReaderInfoHandler::class.java)
    )

    /**
     * Timers from this logger are filed under the BBPOS domain and the reader scope.
     */
    private val healthLogger: HealthLogger<BbposDomain, BbposDomain.Builder, ReaderScope, ReaderScope.Builder> =
        healthLoggerBuilder.DomainedBuilder(
            BbposDomain::class.java,
            BbposDomain.Builder::class.java
        ) { builder, domain -> builder.bbpos(domain) }
            .ScopedBuilder(
                ReaderScope::class.java,
                ReaderScope.Builder::class.java
            ) { builder, scope -> builder.reader(scope) }
            .build()

    suspend fun fetchReaderInfo(): Result<ReaderInfo> {
        // The timer starts before the read is requested, so the recorded duration includes the
        // wait for the reader's reply.
        val fetchTimer = healthLogger.startTimer { it.fetchReaderInfo() }
        return runCatching {
            // If no event arrives in time, withTimeout throws, and runCatching turns that into a
            // failure.
            withTimeout(FETCH_TIMEOUT) {
                // The read request goes through readReaderInfo, and the answer comes from the
                // merged info and exception streams.
                RxJavaHelper.awaitFirstWithBlock(
                    Observable.merge<Any>(
                        readerStatusListener.readerInfoObservable,
                        readerStatusListener.readerExceptionObservable
                    ).flatMap<ReaderInfo> {
                        // Reader exceptions are turned into errors so the first emission either yields the info or fails
                        when (it) {
                            is ReaderInfo -> Observable.just(it)
                            is ReaderException -> Observable.error(it)
                            else -> error("Observable emitted unexpected type: ${it::class}")
                        }
                    },
                    io
                ) { readerInfoController.readReaderInfo() }
            }
        }.onFailure {
            // Every failure, including a timeout, is recorded with the same GenericError outcome.
            healthLogger.endTimer(fetchTimer, Outcome.GenericError)
            logger.e("Failed to fetch reader info", it)
        }.onSuccess {
            // On success, the timer ends with the logger's default outcome.
            healthLogger.endTimer(fetchTimer)
        }
    }

    companion object {
        /**
         * This limit is public so tests can use the same bound.
         */
        @VisibleForTesting
        val FETCH_TIMEOUT = 3.seconds
    }
}
