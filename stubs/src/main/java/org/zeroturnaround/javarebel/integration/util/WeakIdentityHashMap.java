/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A synchronized map with weakly held keys compared by identity; entrySet() is a snapshot. */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
  private static class Key extends WeakReference<Object> {
    final int hash;

    Key(Object k, ReferenceQueue<Object> queue) {
      super(k, queue);
      hash = System.identityHashCode(k);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      Object k = get();
      return o instanceof Key && k != null && ((Key) o).get() == k;
    }
  }

  private final Map<Key, V> map = new HashMap<Key, V>();
  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

  private void expunge() {
    for (Object k; (k = queue.poll()) != null; ) {
      map.remove(k);
    }
  }

  public synchronized V get(Object key) {
    expunge();
    return map.get(new Key(key, null));
  }

  public synchronized boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new Key(key, null));
  }

  public synchronized V put(K key, V value) {
    expunge();
    return map.put(new Key(key, queue), value);
  }

  public synchronized V remove(Object key) {
    expunge();
    return map.remove(new Key(key, null));
  }

  public synchronized void clear() {
    map.clear();
  }

  public synchronized int size() {
    expunge();
    return map.size();
  }

  @SuppressWarnings("unchecked")
  public synchronized Set<Map.Entry<K, V>> entrySet() {
    expunge();
    Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
    for (Map.Entry<Key, V> e : map.entrySet()) {
      Object k = e.getKey().get();
      if (k != null) {
        entries.add(new SimpleEntry<K, V>((K) k, e.getValue()));
      }
    }
    return entries;
  }
}
