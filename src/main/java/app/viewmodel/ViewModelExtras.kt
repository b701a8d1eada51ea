/*
 * Typed key-value store used when creating ViewModels; each key carries its value type, and
 * EmptyExtras answers null for every key.
 */
package app.viewmodel

abstract class ViewModelExtras {
    interface Key<T>

    internal val map: MutableMap<Key<*>, Any?> = mutableMapOf()

    abstract operator fun <T> get(key: Key<T>): T?

    object EmptyExtras : ViewModelExtras() {
        override fun <T> get(key: Key<T>): T? = null
    }
}
