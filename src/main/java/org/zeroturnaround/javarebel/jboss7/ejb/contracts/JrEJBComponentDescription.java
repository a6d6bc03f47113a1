/*
 * Read-only view of an EJB component description's timer data: whether it needs a timer service,
 * its timeout method and its schedule methods.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.contracts;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public interface JrEJBComponentDescription {

  boolean isTimerServiceRequired();

  Method getTimeoutMethod();

  Map<Method, List<?>> getScheduleMethods();
}
