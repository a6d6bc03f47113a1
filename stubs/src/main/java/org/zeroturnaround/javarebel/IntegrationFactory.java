/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

import java.lang.reflect.Method;
import java.security.ProtectionDomain;

public class IntegrationFactory {
  private static final IntegrationFactory INSTANCE = new IntegrationFactory();

  public static IntegrationFactory getInstance() {
    return INSTANCE;
  }

  private final java.util.Map<Class, byte[]> reloaded = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Class, byte[]>());

  /**
   * Defines the class in the given loader (the agent would make it reloadable too). For a class the
   * loader already has, the agent reloads it with the new bytes; the stand-in can't change a loaded
   * class, so it keeps them as that class's reloaded version and returns the class.
   */
  public Class defineReloadableClass(ClassLoader cl, String className, byte[] bytecode, ProtectionDomain pd) {
    try {
      Method find = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
      find.setAccessible(true);
      Class loaded = (Class) find.invoke(cl, className);
      if (loaded != null) {
        reloaded.put(loaded, bytecode);
        return loaded;
      }
      Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      define.setAccessible(true);
      return (Class) define.invoke(cl, className, bytecode, 0, bytecode.length, pd);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** The bytes of the class's latest reloaded version, or null if it was not reloaded. */
  public byte[] getReloadedBytecode(Class c) {
    return reloaded.get(c);
  }
}
