package app.collections

/**
 * Copies the elements of collections into arrays.
 */
object CollectionArrays {

    @JvmField
    val EMPTY_ARRAY = arrayOf<Any?>()

    /**
     * The collection's size is only a first guess and the iterator decides the length, so a
     * collection that grows or shrinks during the copy still yields exactly the elements iterated.
     */
    @JvmStatic
    fun toObjectArray(collection : Collection<*>) : Array<Any?> {
        val size = collection.size
        if (size == 0) return EMPTY_ARRAY
        val it = collection.iterator()
        // Size can be nonzero while the iterator is already empty.
        if (!it.hasNext()) return EMPTY_ARRAY
        var result = arrayOfNulls<Any?>(size)
        var i = 0
        // check if array allocated based on the size originally reserved for it is sufficient
        while (true) {
            result[i++] = it.next()
            if (i >= result.size) {
                // check if we're done
                if (!it.hasNext()) {
                    return result
                }
                // grow the array
                // compute new size as (3 * size + 1) / 2
                val newSize: Int = (i * 3 + 1) ushr 1
                // For example, i = 10 gives 15. If i * 3 + 1 overflows, newSize is not above i and
                // the size jumps to Int.MAX_VALUE - 2; past that no larger array can be made.
                val realNewSize: Int = if (newSize > i) newSize else if (i < Int.MAX_VALUE - 2) Int.MAX_VALUE - 2 else throw OutOfMemoryError()
                result = result.copyOf(realNewSize)
            }
            else if (!it.hasNext()) {
                return result.copyOf(i)
            }
        }
    }

    @JvmStatic
    fun toTypedArray(collection : Collection<*>, array : Array<Any?>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            // When the caller's array comes back with no elements, its first slot is nulled so a
            // reader can tell where the contents end.
            if (array.isNotEmpty()) array[0] = null
            return array
        }
        val it = collection.iterator()
        if (!it.hasNext()) {
            if (array.isNotEmpty()) array[0] = null
            return array
        }
        // A caller array that fits is filled in place; otherwise a new array keeps its component
        // type.
        var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.getComponentType(), size) as Array<Any?>
        var i = 0
        while (true) {
            result[i++] = it.next()
            if (i >= result.size) {
                // check if we're done
                if (!it.hasNext()) {
                    return result
                }
                // grow the array
                // compute new size as (3 * size + 1) / 2
                val newSize: Int = (i * 3 + 1) ushr 1
                val realNewSize: Int = if (newSize > i) newSize else if (i < Int.MAX_VALUE - 2) Int.MAX_VALUE - 2 else throw OutOfMemoryError()
                result = result.copyOf(realNewSize)
            }
            else if (!it.hasNext()) {
                // Here i is below array.size, because a full array takes the branch above.
                if (result === array) {
                    // result re-uses specified `array`
                    array[i] = null  // null-terminate
                    return array
                }
                else {
                    return result.copyOf(i)
                }
            }
        }
    }
}
