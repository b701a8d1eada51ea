/*
 * Creates ViewModels from the registered initializers, matching only the exact class, so a
 * superclass of a registered ViewModel finds nothing. The two-argument create takes this package's
 * ViewModelExtras rather than the lifecycle creation extras, so it is a separate overload used
 * only when called directly; the one-argument create defers to the Factory interface default.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class InitializerViewModelFactory(
    private vararg val initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return super.create(modelClass)
    }

    fun <T : ViewModel> create(modelClass: Class<T>, extras: ViewModelExtras): T {
        var vm: T? = null

        // Every matching initializer is invoked; the last one wins.
        initializers.forEach {
            if (it.viewModelClass == modelClass) {
                @Suppress("UNCHECKED_CAST")
                vm = it.initializer.invoke(extras) as? T
            }
        }

        return vm ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
