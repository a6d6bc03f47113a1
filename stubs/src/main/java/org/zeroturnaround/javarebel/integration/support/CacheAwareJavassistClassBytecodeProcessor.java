/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;

/** The agent may cache patched classes by a policy; the stand-in caches nothing. */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  public static class CachingPolicy {
    public static final CachingPolicy NEVER = new CachingPolicy();

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy();
    }

    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      return new CachingPolicy();
    }
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CachingPolicy.NEVER;
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return getCachingPolicy(cp);
  }
}
