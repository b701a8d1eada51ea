package app.view

import android.view.View

fun View.setLifecycleOwner(owner: LifecycleHolder) {
    // This is a keyed tag, so a later call replaces the previous owner.
    setTag(LifecycleTags.OWNER, owner)
}
