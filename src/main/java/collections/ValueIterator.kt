/*
 * Yields the second slot of each two-slot table entry, checking the modification count before each
 * step.
 */
package collections

class ValueIterator<K, V> : BaseIterator<K, V, V>() {
    override fun next(): V {
        return Guard.checker.run {
            checkModCount(super.expectedModCount())
            // For example, index 0 becomes 2, so slot 1 is read.
            super.setIndex(super.index() + 2)
            @Suppress("unchecked_cast")
            super.table()[super.index() - 1] as V
        }
    }
}
