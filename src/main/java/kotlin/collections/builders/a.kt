/*
 * Base for map entry collections whose contains and remove cast the collection to e and forward to
 * its a field. Remove changes nothing unless both the key and the value match.
 */
package kotlin.collections.builders

abstract class a<E : Map.Entry<K, V>, K, V> : kotlin.collections.f<E>() {

    // Delegates to the backing map of the entry set.
    final override fun contains(element: E): Boolean {
        val entrySet = this as e<K, V>
        return entrySet.a.e(element)
    }


    /**
     * Returns true only when g finds the key (index zero or more) and the value stored at that
     * index in b equals the entry's value by ==. A matching key with a different value returns
     * false and removes nothing.
     */
    final override fun remove(element: E): Boolean {
        var removed = false
        val entrySet = this as e<K, V>
        val map = entrySet.a
        map.c()
        val index = map.g(element.key)
        if (index >= 0) {
            val values = map.b!!
            if (values[index] == element.value) {
                map.l(index)
                removed = true
            }
        }
        return removed
    }

}
