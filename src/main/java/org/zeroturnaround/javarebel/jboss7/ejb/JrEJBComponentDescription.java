package org.zeroturnaround.javarebel.jboss7.ejb;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Implemented on JBoss internal classes by CBPs.
 */
public interface JrEJBComponentDescription {

  boolean isTimerServiceRequired();

  Object getJrTimerService();

  /**
   * Exposed through java.lang.reflect types, unlike the untyped timer service.
   */
  Method getTimeoutMethod();

  Map<Method, List<?>> getScheduleMethods();
}
