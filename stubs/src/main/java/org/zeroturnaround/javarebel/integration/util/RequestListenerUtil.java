/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerUtil {
  /** Runs the listener with the context class loader that was current when it was bound. */
  public static RequestListener bindContextClassLoader(final RequestListener l) {
    final ClassLoader bound = Thread.currentThread().getContextClassLoader();
    return new RequestListener() {
      public boolean rawRequest(Object context, Object request, Object response) throws Exception {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(bound);
        try {
          return l.rawRequest(context, request, response);
        }
        finally {
          t.setContextClassLoader(old);
        }
      }

      public void beforeRequest() throws Exception {
        l.beforeRequest();
      }

      public void requestFinally() throws Exception {
        l.requestFinally();
      }

      public int priority() {
        return l.priority();
      }
    };
  }
}
