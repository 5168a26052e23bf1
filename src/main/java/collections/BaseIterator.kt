/*
 * Walks a table, a flat array of two-slot entries (key, value). start sets the iterator on a table
 * with a reader of the table's modification count; the count at that moment is the one each step
 * expects. Subclasses choose what a step yields.
 */
package collections

abstract class BaseIterator<K, V, T> : Iterator<T> {
    private var table: Array<Any?> = emptyArray()
    private var index = 0
    private var expectedModCount = 0
    private var modCount: () -> Int = { 0 }

    fun start(table: Array<Any?>, modCount: () -> Int) {
        this.table = table
        this.modCount = modCount
        index = 0
        expectedModCount = modCount()
    }

    override fun hasNext(): Boolean = index < table.size

    internal fun currentModCount(): Int = modCount()

    protected fun table(): Array<Any?> = table

    protected fun index(): Int = index

    protected fun setIndex(index: Int) {
        this.index = index
    }

    protected fun expectedModCount(): Int = expectedModCount
}
