/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

import java.lang.reflect.Method;
import java.security.ProtectionDomain;

public class IntegrationFactory {
  private static final IntegrationFactory INSTANCE = new IntegrationFactory();

  public static IntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** Defines the class in the given loader (the agent would make it reloadable too). */
  public Class defineReloadableClass(ClassLoader cl, String className, byte[] bytecode, ProtectionDomain pd) {
    try {
      Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      define.setAccessible(true);
      return (Class) define.invoke(cl, className, bytecode, 0, bytecode.length, pd);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
