package app.view

import android.view.View

fun View.setLifecycleOwner(owner: LifecycleHolder) {
    // This is a keyed tag, so a later call replaces the previous owner.
    setTag(androidx.savedstate.R.id.view_tree_saved_state_registry_owner, owner)
}
