/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Keeps the request listeners; the runner or a test fires a request as the agent does for each one. */
public class RequestIntegration {
  private final List<RequestListener> listeners = new ArrayList<RequestListener>();

  public synchronized void addRequestListener(RequestListener l) {
    listeners.add(l);
  }

  public synchronized void removeRequestListener(RequestListener l) {
    listeners.remove(l);
  }

  /** Runs beforeRequest, rawRequest and requestFinally of each listener, highest priority first; true if one handled it. */
  public boolean fireRequest(Object context, Object request, Object response) throws Exception {
    List<RequestListener> copy;
    synchronized (this) {
      copy = new ArrayList<RequestListener>(listeners);
    }
    Collections.sort(copy, new Comparator<RequestListener>() {
      public int compare(RequestListener a, RequestListener b) {
        return b.priority() - a.priority();
      }
    });
    boolean handled = false;
    for (RequestListener l : copy) {
      l.beforeRequest();
      try {
        handled = l.rawRequest(context, request, response);
      }
      finally {
        l.requestFinally();
      }
      if (handled) {
        break;
      }
    }
    return handled;
  }
}
