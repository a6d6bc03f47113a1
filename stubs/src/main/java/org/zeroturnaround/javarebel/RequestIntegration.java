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

  /** Removes the listener (and any that equals it). */
  public synchronized void removeRequestListener(RequestListener l) {
    for (int i = listeners.size() - 1; i >= 0; i--) {
      RequestListener e = listeners.get(i);
      if (e == l || e.equals(l)) {
        listeners.remove(i);
      }
    }
  }

  /**
   * Fires one request, highest priority first: beforeRequest of every listener, then rawRequest of each
   * until one returns true (handled), then requestFinally of every listener whose beforeRequest ran.
   * Returns whether a listener handled the request; a listener's exception is thrown on (unchecked).
   */
  public boolean fireRequest(Object context, Object request, Object response) {
    List<RequestListener> copy;
    synchronized (this) {
      copy = new ArrayList<RequestListener>(listeners);
    }
    Collections.sort(copy, new Comparator<RequestListener>() {
      public int compare(RequestListener a, RequestListener b) {
        return Integer.compare(b.priority(), a.priority());
      }
    });
    List<RequestListener> started = new ArrayList<RequestListener>();
    Exception failure = null;
    boolean handled = false;
    try {
      for (RequestListener l : copy) {
        started.add(l);
        l.beforeRequest();
      }
      for (RequestListener l : copy) {
        if (l.rawRequest(context, request, response)) {
          handled = true;
          break;
        }
      }
    }
    catch (Exception e) {
      failure = e;
    }
    finally {
      for (RequestListener l : started) {
        try {
          l.requestFinally();
        }
        catch (Exception e) {
          if (failure == null) {
            failure = e;
          }
        }
      }
    }
    if (failure instanceof RuntimeException) {
      throw (RuntimeException) failure;
    }
    if (failure != null) {
      throw new RuntimeException(failure);
    }
    return handled;
  }
}
