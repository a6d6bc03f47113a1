/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** A map with weakly held keys compared by identity. */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
  private static class Key<K> extends WeakReference<K> {
    final int hash;

    Key(K k) {
      super(k);
      hash = System.identityHashCode(k);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      return o instanceof Key && ((Key<?>) o).get() == get() && get() != null;
    }
  }

  private final Map<Key<K>, V> map = new HashMap<Key<K>, V>();

  private void expunge() {
    for (Iterator<Key<K>> it = map.keySet().iterator(); it.hasNext(); ) {
      if (it.next().get() == null) {
        it.remove();
      }
    }
  }

  public V get(Object key) {
    return map.get(new Key<Object>(key));
  }

  public boolean containsKey(Object key) {
    return map.containsKey(new Key<Object>(key));
  }

  public V put(K key, V value) {
    expunge();
    return map.put(new Key<K>(key), value);
  }

  public V remove(Object key) {
    return map.remove(new Key<Object>(key));
  }

  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
    for (Map.Entry<Key<K>, V> e : map.entrySet()) {
      K k = e.getKey().get();
      if (k != null) {
        entries.add(new SimpleEntry<K, V>(k, e.getValue()));
      }
    }
    return entries;
  }
}
