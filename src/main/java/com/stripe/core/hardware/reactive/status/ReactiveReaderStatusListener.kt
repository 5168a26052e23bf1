/*
 * What the reader reports its info and its exceptions to; it re-emits each on its own stream.
 */
package com.stripe.core.hardware.reactive.status

import com.stripe.jvmcore.hardware.status.ReaderException
import com.stripe.jvmcore.hardware.status.ReaderInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

class ReactiveReaderStatusListener {
    private val readerInfoSubject = PublishSubject.create<ReaderInfo>()
    private val readerExceptionSubject = PublishSubject.create<ReaderException>()

    val readerInfoObservable: Observable<ReaderInfo> = readerInfoSubject
    val readerExceptionObservable: Observable<ReaderException> = readerExceptionSubject

    fun onReaderInfo(readerInfo: ReaderInfo) = readerInfoSubject.onNext(readerInfo)

    fun onReaderException(readerException: ReaderException) = readerExceptionSubject.onNext(readerException)
}
