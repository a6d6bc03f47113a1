/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.util;

import java.lang.reflect.Method;

public class ReflectionUtil {
  /** The method declared by the class or a superclass, made accessible. */
  public static Method getDeclaredMethod(Class c, String name, Class[] paramTypes) throws NoSuchMethodException {
    for (Class k = c; k != null; k = k.getSuperclass()) {
      try {
        Method m = k.getDeclaredMethod(name, paramTypes);
        m.setAccessible(true);
        return m;
      }
      catch (NoSuchMethodException e) {
        // look in the superclass
      }
    }
    throw new NoSuchMethodException(c.getName() + "." + name);
  }
}
