package com.cysadex.log

/**
 * Keeps two circular arrays, and swaps them each time the contents are
 * iterated, resetting the other one and writing subsequent elements to it.
 *
 * `array` The array used for writing new elements to.
 * `cachedArray` The other array, swapped with the one being written to when
 * iterating.
 * `capacity` The size of the circular arrays.
 */
class SwappingCircularArray<E>(private val capacity: Int) : Iterable<E> {

    /**
     * Receives every add until the next call to iterator().
     */
    private var array: CircularArray<E>
    /**
     * Created on the first call to iterator(), so a never-iterated instance holds only one array.
     */
    private var cachedArray: CircularArray<E>? = null

    init {
        array = CircularArray(capacity)
    }

    /**
     * Get the current array's wrapping flag.
     *
     * N.B. Because this swapping array will swap out the current
     * array for the cached array when it is iterated, it is important
     * that the log retrieval code (which is what uses this method)
     * uses iterator() to reset the state before it uses this
     * method.
     *
     * return the current array's wrapping flag, which is set
     * whenever wrapping occurs.
     */
    @Synchronized
    fun isWrapped(): Boolean {
        // Reflects only adds made since the last call to iterator().
        return array.isWrapped
    }

    /**
     * Add an element to the current array.
     */
    @Synchronized
    fun add(elt: E): E? {
        return array.add(elt)
    }

    /**
     * Return an iterator over the current array, and switch to the other,
     * reset array for subsequent adds.
     */
    @Synchronized
    override fun iterator(): Iterator<E> {
        // The returned iterator reads this array, which becomes cachedArray and is reset by the
        // next call to iterator(). Each iterator must be used up before iterator() is called
        // again.
        val oldArray = array
        if (cachedArray == null) {
            cachedArray = CircularArray(capacity)
        }

        if (cachedArray == null) {
            throw NullPointerException()
        }

        array = cachedArray as CircularArray<E>
        array.reset()
        cachedArray = oldArray
        // Synchronization covers only the swap. Adds during iteration go to the new array and do
        // not change what this iterator yields.
        return oldArray.CircularIterator()
    }

}
