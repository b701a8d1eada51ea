package app.view

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/**
 * Implementers supply the LifecycleOwner contract plus their own registry.
 */
interface LifecycleHolder : LifecycleOwner {

    val registry: SavedStateRegistry
}
