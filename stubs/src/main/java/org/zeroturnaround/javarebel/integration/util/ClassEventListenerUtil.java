/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ClassEventListener;

public class ClassEventListenerUtil {
  /** Runs the listener with the context class loader that was current when it was bound. */
  public static ClassEventListener bindContextClassLoader(final ClassEventListener l) {
    final ClassLoader bound = Thread.currentThread().getContextClassLoader();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(bound);
        try {
          l.onClassEvent(eventType, klass);
        }
        finally {
          t.setContextClassLoader(old);
        }
      }

      public int priority() {
        return l.priority();
      }
    };
  }
}
