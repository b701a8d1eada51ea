/*
 * Extras that can be written through set. The constructor copies the entries of initialExtras, so
 * later changes to either map do not reach the other.
 */
package app.viewmodel

class MutableExtras(initialExtras: ViewModelExtras = ViewModelExtras.EmptyExtras) :
    ViewModelExtras() {

    init {
        map.putAll(initialExtras.map)
    }

    @Suppress("UNCHECKED_CAST")
    override operator fun <T> get(key: Key<T>): T? {
        return map[key] as T
    }

    operator fun <T> set(key: Key<T>, t: T) {
        map[key] = t
    }

}
