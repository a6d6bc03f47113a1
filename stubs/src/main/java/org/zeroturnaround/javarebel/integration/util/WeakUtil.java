/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;

public class WeakUtil {
  public static <T> Set<T> createWeakHashSet() {
    return Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<T, Boolean>()));
  }

  public static Set createWeakIdentityHashSet() {
    return Collections.synchronizedSet(Collections.newSetFromMap(new WeakIdentityHashMap<Object, Boolean>()));
  }

  /** A listener that calls the given one (the agent's holds it weakly). */
  public static ClassEventListener weakCEL(final ClassEventListener l) {
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        l.onClassEvent(eventType, klass);
      }

      public int priority() {
        return l.priority();
      }
    };
  }

  public static ClassEventListener weak(ClassEventListener l) {
    return weakCEL(l);
  }
}
