/*
 * The checker every iterator shares: a step may go on only while its table's modification count is
 * the one the iterator began with.
 */
package collections

object Guard {
    val checker = Checker()

    class Checker {
        fun BaseIterator<*, *, *>.checkModCount(expectedModCount: Int) {
            if (currentModCount() != expectedModCount) {
                throw ConcurrentModificationException()
            }
        }
    }
}
