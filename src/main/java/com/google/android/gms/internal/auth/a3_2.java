package com.google.android.gms.internal.auth;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A mutable hash map that can be marked as immutable.
 */
public final class a3_2 extends LinkedHashMap {

  /**
   * Shared empty instance, frozen in the static block so it can never be modified.
   */
  private static final a3_2 p = new a3_2();
  private boolean o = true;

  static {
    p.c();
  }

  /**
   * Returns the shared frozen empty map; call b() for a writable copy.
   */
  public static a3_2 a() {
    return p;
  }

  private a3_2() {
  }

  private a3_2(Map map) {
    super(map);
  }

  /**
   * A byte[] goes through Arrays.hashCode instead of the identity-based array hashCode.
   */
  private static int g(Object o) {
    if (o instanceof byte[]) {
      return Arrays.hashCode((byte[]) o);
    }
    return o.hashCode();
  }

  /**
   * Makes this map read-only. Future mutations of this map will throw {@link
   * UnsupportedOperationException}.
   */
  public void c() {
    // One-way: nothing here sets o back to true.
    o = false;
  }

  /**
   * Returns whether this map can still be modified.
   */
  public boolean e() {
    return o;
  }

  /**
   * Returns a mutable shallow copy of this map.
   */
  public a3_2 b() {
    // The copy is always writable, even when this map is frozen.
    return isEmpty() ? new a3_2() : new a3_2(this);
  }

  private void i() {
    // clear, put, putAll, remove and d call this first, so a frozen map rejects them before
    // touching any entries.
    if (!o) {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public void clear() {
    i();
    super.clear();
  }

  public void d(a3_2 other) {
    i();
    // Skips putAll for an empty source, but a frozen target still throws.
    if (!other.isEmpty()) {
      putAll(other);
    }
  }

  @Override
  public Set entrySet() {
    // An empty map returns the shared empty set.
    return isEmpty() ? Collections.EMPTY_SET : super.entrySet();
  }

  /**
   * Functionally the same as {@link Map#equals(Object)}, except that byte[] values
   * are compared by content using {@link Arrays#equals(byte[], byte[])}.
   *
   * @param object to be compared for equality with this map
   * @return true if the specified object is equal to this map.
   */
  @Override public boolean equals(Object object)
  {
    if (object instanceof Map)
    {
      Map map = (Map)object;

      if (this == map)
        return true;

      // Sizes must match, so checking each entry of this map against the other is enough.
      if (this.size() != map.size())
        return false;

      Set entries = entrySet();

      for
      (
          Iterator entryIterator = entries.iterator();
          entryIterator.hasNext();
      )
      {
        Map.Entry entry = (Map.Entry)entryIterator.next();

        if (!map.containsKey(entry.getKey()))
          return false;

        Object value = entry.getValue();
        Object otherValue = map.get(entry.getKey());

        // Arrays are compared by content only when both sides are byte[]; otherwise equals
        // applies, which is identity for arrays.
        if (value instanceof byte[] && otherValue instanceof byte[])
        {
          if
          (
              !Arrays.equals
              (
                  (byte[]) value,
                  (byte[]) otherValue
              )
          )
            return false;
        }
        else
        {
          if
          (
              !value.equals(otherValue)
          )
            return false;
        }
      }

      return true;
    }
    return false;
  }

  /**
   * Functionally the same as {@link Map#hashCode()}, except that byte[] keys and values
   * are hashed by content.
   *
   * @return this object's hash code.
   */
  @Override public int hashCode()
  {
    int hash = 0;

    Set entries = entrySet();

    for
    (
        Iterator entryIterator = entries.iterator();
        entryIterator.hasNext();
    )
    {
      Map.Entry entry = (Map.Entry)entryIterator.next();

      int key = g(entry.getKey());

      int value = g(entry.getValue());

      // The sum of key ^ value per entry doesn't depend on iteration order.
      hash += (key ^ value);
    }

    return hash;
  }

  @Override
  public Object put(Object key, Object value) {
    i();
    java.util.Objects.requireNonNull(key);
    java.util.Objects.requireNonNull(value);
    return super.put(key, value);
  }

  @Override
  public void putAll(Map map) {
    i();
    // Every entry goes through a null check before super.putAll inserts any of them.
    for (Object key : map.keySet()) {
      java.util.Objects.requireNonNull(key);
      java.util.Objects.requireNonNull(map.get(key));
    }

    super.putAll(map);
  }

  @Override
  public Object remove(Object o) {
    i();
    return super.remove(o);
  }
}
