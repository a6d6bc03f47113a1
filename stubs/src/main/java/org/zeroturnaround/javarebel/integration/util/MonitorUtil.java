/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/** Re-entrancy markers per thread, keyed by name and counted. */
public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> ACTIVE = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String key) {
    Integer n = ACTIVE.get().get(key);
    ACTIVE.get().put(key, n == null ? 1 : n + 1);
  }

  public static void exit(String key) {
    Integer n = ACTIVE.get().get(key);
    if (n == null || n <= 1) {
      ACTIVE.get().remove(key);
    }
    else {
      ACTIVE.get().put(key, n - 1);
    }
  }

  public static boolean isActive(String key) {
    return ACTIVE.get().containsKey(key);
  }
}
