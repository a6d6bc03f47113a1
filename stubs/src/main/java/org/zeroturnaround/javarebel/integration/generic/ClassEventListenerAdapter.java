/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;

public abstract class ClassEventListenerAdapter implements ClassEventListener {
  private final int priority;

  /** A listener that calls this one (the agent's holds this one weakly). */
  public final ClassEventListener weak = new ClassEventListener() {
    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      ClassEventListenerAdapter.this.onClassEvent(eventType, klass);
    }

    public int priority() {
      return ClassEventListenerAdapter.this.priority();
    }
  };

  public ClassEventListenerAdapter() {
    this(PRIORITY_DEFAULT);
  }

  public ClassEventListenerAdapter(int priority) {
    this.priority = priority;
  }

  public int priority() {
    return priority;
  }
}
