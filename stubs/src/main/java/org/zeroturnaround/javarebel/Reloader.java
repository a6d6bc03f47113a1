/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the class-reload listeners. The stand-in reloads no class by itself: the runner or a test calls
 * fireClassEvent as the agent does after it has reloaded a class.
 */
public class Reloader {
  private static class Registration {
    final Class<?> klass;
    final Class<?>[] deps;
    final boolean hierarchy;
    final ClassEventListener listener;

    Registration(Class<?> klass, Class<?>[] deps, boolean hierarchy, ClassEventListener listener) {
      this.klass = klass;
      this.deps = deps;
      this.hierarchy = hierarchy;
      this.listener = listener;
    }

    boolean matches(Class<?> c) {
      if (klass == null || klass == c || hierarchy && c.isAssignableFrom(klass)) {
        return true;
      }
      for (int i = 0; deps != null && i < deps.length; i++) {
        if (deps[i] == c) {
          return true;
        }
      }
      return false;
    }
  }

  private final List<Registration> registrations = new ArrayList<Registration>();
  private final Set<Class<?>> reloading = Collections.synchronizedSet(new HashSet<Class<?>>());

  private synchronized void add(Registration r) {
    registrations.add(r);
  }

  public void addClassReloadListener(ClassEventListener l) {
    add(new Registration(null, null, false, l));
  }

  public void addClassReloadListener(Class<?> c, ClassEventListener l) {
    add(new Registration(c, null, false, l));
  }

  public void addHierarchyReloadListener(Class<?> c, ClassEventListener l) {
    add(new Registration(c, null, true, l));
  }

  public void addDependencyReloadListener(Class<?> c, Class[] deps, ClassEventListener l) {
    add(new Registration(c, deps, false, l));
  }

  public synchronized void removeClassReloadListener(ClassEventListener l) {
    for (int i = registrations.size() - 1; i >= 0; i--) {
      if (registrations.get(i).listener == l) {
        registrations.remove(i);
      }
    }
  }

  /** Classes from a folder (not a jar) of an application class loader, outside the plug-in, are reloadable. */
  public boolean isReloadableClass(Class<?> c) {
    if (c == null || c.getClassLoader() == null || c.getClassLoader() == ClassLoader.getSystemClassLoader()
        || c.getName().startsWith("org.zeroturnaround.")) {
      return false;
    }
    java.security.CodeSource cs = c.getProtectionDomain().getCodeSource();
    return cs != null && cs.getLocation() != null && cs.getLocation().getPath().endsWith("/");
  }

  public boolean isReloadingClass(Class<?> c) {
    return reloading.contains(c);
  }

  /** The agent checks the class file and reloads it when changed; the stand-in sees no change by itself. */
  public boolean checkAndReload(Class<?> c) {
    return false;
  }

  /** Asks that the class be initialized again after it is reloaded; the stand-in reloads no class. */
  public void reinitOnReload(Class<?> c) {
  }

  /**
   * Asks that listeners below this priority run only after the caller's own listeners. Dispatch here is
   * sequential and ordered by priority, so that already holds; nothing is skipped.
   */
  public void blockReloadListeners(int priority) {
  }

  /**
   * What the agent does after reloading a class: calls the listeners for it (all-class listeners, those
   * for the class, hierarchy listeners of a subtype, dependency listeners), highest priority first.
   * Every listener is called; the first failure is then thrown on (unchecked).
   */
  public void fireClassEvent(int eventType, Class<?> klass) {
    List<Registration> matching = new ArrayList<Registration>();
    synchronized (this) {
      for (Registration r : registrations) {
        if (r.matches(klass)) {
          matching.add(r);
        }
      }
    }
    Collections.sort(matching, new Comparator<Registration>() {
      public int compare(Registration a, Registration b) {
        return Integer.compare(b.listener.priority(), a.listener.priority());
      }
    });
    Exception failure = null;
    reloading.add(klass);
    try {
      for (Registration r : matching) {
        try {
          r.listener.onClassEvent(eventType, klass);
        }
        catch (Exception e) {
          LoggerFactory.getLogger("Reloader").error("Class event listener " + r.listener + " failed on " + klass.getName(), e);
          if (failure == null) {
            failure = e;
          }
        }
      }
    }
    finally {
      reloading.remove(klass);
    }
    if (failure instanceof RuntimeException) {
      throw (RuntimeException) failure;
    }
    if (failure != null) {
      throw new RuntimeException(failure);
    }
  }
}
