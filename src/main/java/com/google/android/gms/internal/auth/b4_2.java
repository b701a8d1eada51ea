package com.google.android.gms.internal.auth;

import java.util.Iterator;
import java.util.Map;

/**
 * An iterator that first walks the owner's list of entries and, after that's exhausted,
 * iterates over the owner's map entries.
 */
final class b4_2 implements java.util.Iterator {
  /**
   * Owner whose list and map are walked, reached through zzgv's static helpers.
   */
  final zzgv r;

  /**
   * The current index into the owner's list. Indices less than the list size come from the
   * list, otherwise the element is obtained from the map's entry set iterator.
   */
  private int o;

  // Whether next() was called since the last call to remove().
  private boolean p;

  // Iterator over the owner's map entries, created on first use.
  private Iterator q;

  private Iterator b() {
    if (q == null) {
      // Created lazily, on first use.
      q = r.zzc().iterator();
    }

    return q;
  }

  @Override
  public boolean hasNext() {
    // Either another list element follows, or the map iterator still has elements.
    return (o + 1 < r.zzb()) ||
        (b().hasNext());
  }

  @Override
  public Object next() {
    // Allows exactly one remove() for this element.
    p = true;

    // Take the next index into the list portion, and if it exists, grab the element directly.
    // Otherwise, grab the next element from the map iterator.
    return (++o < r.zzb())
        ? r.zzg(o)
        : (Map.Entry) b().next();
  }

  @Override
  public void remove() {
    if (!p) {
      throw new IllegalStateException("remove() was called before next()");
    }

    // Cleared so a second remove() without a new next() throws.
    p = false;

    // A list element is removed by index and the index moves back one position;
    // a map element is removed through the map iterator.
    if (o < r.zzb()) {
      // Moving the index back means the pre-increment in next() lands on the element that shifted
      // into this slot.
      r.remove(r.zzg(o--).getKey());
    } else {
      b().remove();
    }
  }

  b4_2(zzgv owner, zzgq marker) {
    this.r = owner;

    // Start at -1, so that the first next() takes the element from index 0
    this.o = -1;
  }
}
