/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int EVENT_RELOADED = 0;
  int PRIORITY_DEFAULT = 0;
  int PRIORITY_CORE = 1000;

  void onClassEvent(int eventType, Class<?> klass) throws Exception;

  int priority();
}
