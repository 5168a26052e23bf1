package libraries

import collections.ValueIterator
import com.stripe.core.hardware.ReaderInfoController
import com.stripe.core.hardware.reactive.ReaderInfoHandler
import com.stripe.core.hardware.reactive.status.ReactiveReaderStatusListener
import com.stripe.cots.aidlservice.Dashboard
import com.stripe.jvmcore.hardware.status.ReaderException
import com.stripe.jvmcore.hardware.status.ReaderInfo
import com.stripe.jvmcore.logging.HealthLoggerBuilder
import com.stripe.jvmcore.loggingmodels.Outcome
import com.stripe.proto.terminal.clientlogger.pub.message.health.domains.bbpos.ReaderScope
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryTest {
    private val listener = ReactiveReaderStatusListener()
    private val health = HealthLoggerBuilder()

    private fun fetch(reader: ReaderInfoController) =
        runBlocking { ReaderInfoHandler(Schedulers.trampoline(), reader, listener, health).fetchReaderInfo() }

    @Test
    fun fetchReaderInfoAnswersAndRecords() {
        val info = ReaderInfo("STRM2-0001", "2.01.00")
        assertEquals(info, fetch { listener.onReaderInfo(info) }.getOrThrow())
        val record = health.records.single()
        assertEquals(Outcome.Ok, record.outcome)
        assertEquals(ReaderScope("fetch_reader_info"), record.domains.bbpos?.reader)
    }

    @Test
    fun fetchReaderInfoFailures() {
        val failure = fetch { listener.onReaderException(ReaderException("reader is busy")) }.exceptionOrNull()
        assertEquals("reader is busy", (failure as ReaderException).message)
        assertTrue(fetch {}.exceptionOrNull() is TimeoutCancellationException)
        assertEquals(listOf(Outcome.GenericError, Outcome.GenericError), health.records.map { it.outcome })
        assertTrue(health.records.last().durationMillis >= ReaderInfoHandler.FETCH_TIMEOUT.inWholeMilliseconds)
    }

    @Test
    fun dashboardRunsAProgram() {
        val dashboard = Dashboard()
        for ((instruction, operand) in listOf(8 to 17, 8 to 5, 42 to 0, 26 to 0, 11 to 0, 24 to 0)) {
            dashboard.intOperand = operand
            assertEquals(0, dashboard.execute(instruction))
        }
        assertEquals((17 + 5) % 4, dashboard.intResult)
    }

    @Test
    fun dashboardHandsBackAnUnknownInstruction() {
        assertEquals(99, Dashboard().execute(99))
    }

    @Test
    fun valueIteratorYieldsValuesInOrder() {
        val values = ValueIterator<String, Int>().apply { start(arrayOf("one", 1, "two", 2, "three", 3)) { 0 } }
        assertEquals(listOf(1, 2, 3), values.asSequence().toList())
    }

    @Test(expected = ConcurrentModificationException::class)
    fun valueIteratorFailsAfterAChange() {
        var modCount = 0
        val values = ValueIterator<String, Int>().apply { start(arrayOf("one", 1, "two", 2)) { modCount } }
        values.next()
        modCount++
        values.next()
    }
}
