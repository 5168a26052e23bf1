/*
 * Stand-in for a library of the card reader SDK that is not to be fetched here.
 * The proto messages of a health record for the BBPOS reader: the domain and
 * the reader scope, each built by its Builder.
 */
package com.stripe.proto.terminal.clientlogger.pub.message.health.domains.bbpos

data class BbposDomain(val reader: ReaderScope?) {
    class Builder {
        private var reader: ReaderScope? = null

        fun reader(scope: ReaderScope) = apply { reader = scope }

        fun build() = BbposDomain(reader)
    }
}

data class ReaderScope(val action: String?) {
    class Builder {
        private var action: String? = null

        fun fetchReaderInfo() = apply { action = "fetch_reader_info" }

        fun build() = ReaderScope(action)
    }
}
