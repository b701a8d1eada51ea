package app.view

import androidx.lifecycle.o

/**
 * Implementers supply the `o` contract plus their own registry.
 */
interface LifecycleHolder : o {

    val registry: DocumentsAdapter
}
