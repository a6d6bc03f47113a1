/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;

public abstract class RequestListenerAdapter implements RequestListener {
  private final int priority;

  /** A listener that calls this one (the agent's holds this one weakly). */
  public final RequestListener weak = new RequestListener() {
    public boolean rawRequest(Object context, Object request, Object response) throws Exception {
      return RequestListenerAdapter.this.rawRequest(context, request, response);
    }

    public void beforeRequest() throws Exception {
      RequestListenerAdapter.this.beforeRequest();
    }

    public void requestFinally() throws Exception {
      RequestListenerAdapter.this.requestFinally();
    }

    public int priority() {
      return RequestListenerAdapter.this.priority();
    }
  };

  public RequestListenerAdapter(int priority) {
    this.priority = priority;
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    return false;
  }

  public void beforeRequest() throws Exception {
  }

  public void requestFinally() throws Exception {
  }

  public int priority() {
    return priority;
  }
}
