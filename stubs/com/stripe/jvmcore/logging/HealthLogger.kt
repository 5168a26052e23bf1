/*
 * Stand-in for a library of the card reader SDK that is not to be fetched here.
 * A HealthLogger times attempts; each ended timer becomes a HealthRecord (the built domain message
 * with its scope, the duration and the outcome) in the records of the builder that made the logger.
 * The builder chain names the proto classes of the domain and the scope and how each is set on the
 * builder above it.
 */
package com.stripe.jvmcore.logging

import com.stripe.jvmcore.loggingmodels.Outcome
import com.stripe.proto.terminal.clientlogger.pub.message.health.domains.HealthDomains

data class HealthRecord(val domains: HealthDomains, val durationMillis: Long, val outcome: Outcome)

class HealthLoggerBuilder {
    val records = mutableListOf<HealthRecord>()

    inner class DomainedBuilder<D : Any, DB : Any>(
        private val domainClass: Class<D>,
        private val domainBuilderClass: Class<DB>,
        private val setDomain: (HealthDomains.Builder, D) -> HealthDomains.Builder,
    ) {
        inner class ScopedBuilder<S : Any, SB : Any>(
            private val scopeClass: Class<S>,
            private val scopeBuilderClass: Class<SB>,
            private val setScope: (DB, S) -> DB,
        ) {
            fun build() = HealthLogger<D, DB, S, SB> { scope, durationMillis, outcome ->
                val builtScope = build(scopeClass, scope(scopeBuilderClass.getDeclaredConstructor().newInstance()))
                val domain = build(domainClass, setScope(domainBuilderClass.getDeclaredConstructor().newInstance(), builtScope))
                records += HealthRecord(setDomain(HealthDomains.Builder(), domain).build(), durationMillis, outcome)
            }
        }
    }

    private fun <T> build(messageClass: Class<T>, builder: Any): T =
        messageClass.cast(builder.javaClass.getMethod("build").invoke(builder))
}

class HealthLogger<D, DB, S, SB> internal constructor(
    private val record: (scope: (SB) -> SB, durationMillis: Long, outcome: Outcome) -> Unit,
) {
    class Timer<SB> internal constructor(internal val scope: (SB) -> SB, internal val startNanos: Long)

    fun startTimer(scope: (SB) -> SB) = Timer(scope, System.nanoTime())

    fun endTimer(timer: Timer<SB>, outcome: Outcome = Outcome.Ok) =
        record(timer.scope, (System.nanoTime() - timer.startNanos) / 1_000_000, outcome)
}
