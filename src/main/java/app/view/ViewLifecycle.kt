/*
 * Tags this view so that view-tree lookups find the given lifecycle owner.
 */
package app.view

import android.view.View

fun View.setLifecycleOwner(owner: LifecycleHolder) {
    setTag(androidx.lifecycle.runtime.R.id.view_tree_lifecycle_owner, owner)
}
