/*
 * Example: ValueIterator over a small table of (key, value) entries, then over the same table while
 * it is changed.
 */
package example

import collections.ValueIterator

fun main() {
    val table = arrayOf<Any?>("one", 1, "two", 2, "three", 3)
    var modCount = 0
    val values = ValueIterator<String, Int>().apply { start(table) { modCount } }
    println("values: ${values.asSequence().toList()}")

    val changing = ValueIterator<String, Int>().apply { start(table) { modCount } }
    println("first value: ${changing.next()}")
    table[3] = 22
    modCount++
    try {
        changing.next()
    } catch (e: ConcurrentModificationException) {
        println("after a change to the table: $e")
    }
}
