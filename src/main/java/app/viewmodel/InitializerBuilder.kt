/*
 * Collects ViewModel classes paired with creation lambdas and turns them into an
 * InitializerViewModelFactory; registering the same class twice keeps both entries, and the
 * factory then uses the later one.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class InitializerBuilder {
    private val initializers: MutableList<ViewModelInitializer<*>> = mutableListOf()

    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: (extras: ViewModelExtras) -> T) {
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }

    internal fun build(): ViewModelProvider.Factory {
        return InitializerViewModelFactory(*initializers.toTypedArray())
    }
}
