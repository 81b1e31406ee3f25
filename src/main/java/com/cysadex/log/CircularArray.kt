package com.cysadex.log

import java.util.NoSuchElementException

/**
 * A fixed length Array that keeps writing over itself.
 */
class CircularArray<E>(capacity: Int) : Iterable<E> {

    /**
     * A generic array cannot be created for a non-reified E, so an Any? array is cast; only E
     * values are ever stored in it.
     */
    @Suppress("UNCHECKED_CAST")
    private val array: Array<E?> = arrayOfNulls<Any?>(capacity) as Array<E?>
    /**
     * Next slot to write; once wrapped it is also the oldest item. Capacity must be positive,
     * since with 0 the first add indexes out of bounds.
     */
    private var pointer: Int = 0

    var isWrapped: Boolean = false
        private set

    /**
     * Add a new item.
     *
     * @return If the array has wrapped back to the start, the item that is
     * overwritten. Null if it has not yet wrapped.
     */
    fun add(item: E): E? {
        val old = array[pointer]
        array[pointer] = item
        pointer++
        if (pointer >= array.size) {
            isWrapped = true
            pointer = 0
        }
        return old
    }

    /**
     * Get an iterator through all of the items
     * that are currently in the array
     */
    override fun iterator(): Iterator<E> = CircularIterator()

    /**
     * Slots are not cleared, so adds after a reset can return items written before it.
     */
    fun reset() {
        pointer = 0
        isWrapped = false
    }

    inner class CircularIterator : Iterator<E> {
        // If this list has wrapped, iterate from the pointer which is pointing to the oldest
        // If this array has not wrapped, we iterate the portion of the array which has been added
        private var current: Int = if (isWrapped) pointer else 0
        /**
         * Capacity 3: after 2 adds it yields slots 0,1; after 4 adds it starts at slot 1 and
         * yields 1,2,0.
         */
        private var count = if (isWrapped) array.size else pointer

        override fun hasNext(): Boolean {
            return count > 0
        }

        override fun next(): E {
            if (count == 0) throw NoSuchElementException()
            count--
            val x = array[current]
            current++
            if (current >= array.size) current = 0
            return x!!
        }
    }
}
