/*
 * Stand-in for a library of the card reader SDK that is not to be fetched here.
 * The proto message that holds a health record's domain; its Builder takes
 * the BBPOS domain.
 */
package com.stripe.proto.terminal.clientlogger.pub.message.health.domains

import com.stripe.proto.terminal.clientlogger.pub.message.health.domains.bbpos.BbposDomain

data class HealthDomains(val bbpos: BbposDomain?) {
    class Builder {
        private var bbpos: BbposDomain? = null

        fun bbpos(domain: BbposDomain) = apply { bbpos = domain }

        fun build() = HealthDomains(bbpos)
    }
}
