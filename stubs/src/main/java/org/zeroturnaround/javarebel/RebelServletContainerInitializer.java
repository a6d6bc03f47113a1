/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

import java.util.Set;

public interface RebelServletContainerInitializer {
  void onReload(Set<Class<?>> classes, RebelServletContext ctx) throws Exception;
}
