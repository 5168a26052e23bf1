/*
 * Example: ReaderInfoHandler fetches the info of three stand-in readers: one answers its info, one
 * reports an exception, one never answers (a failure after FETCH_TIMEOUT). It prints each Result
 * and then the health records of the three attempts.
 */
package example

import com.stripe.core.hardware.ReaderInfoController
import com.stripe.core.hardware.reactive.ReaderInfoHandler
import com.stripe.core.hardware.reactive.status.ReactiveReaderStatusListener
import com.stripe.jvmcore.hardware.status.ReaderException
import com.stripe.jvmcore.hardware.status.ReaderInfo
import com.stripe.jvmcore.logging.HealthLoggerBuilder
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    val listener = ReactiveReaderStatusListener()
    val healthLoggerBuilder = HealthLoggerBuilder()
    val readers = listOf(
        "answers its info" to ReaderInfoController { listener.onReaderInfo(ReaderInfo("STRM2-0001", "2.01.00")) },
        "reports an exception" to ReaderInfoController { listener.onReaderException(ReaderException("reader is busy")) },
        "never answers" to ReaderInfoController { },
    )
    for ((behaviour, reader) in readers) {
        val handler = ReaderInfoHandler(Schedulers.io(), reader, listener, healthLoggerBuilder)
        println("reader that $behaviour: ${handler.fetchReaderInfo()}")
    }
    healthLoggerBuilder.records.forEach { println("health record: $it") }
}
