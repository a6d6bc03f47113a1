/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Keeps each processor registration (class name to processors, in order) and the implicit imports the
 * processors get. The registry is shared, as the agent's is; the runner and tests read it.
 */
public class IntegrationWithImplicitImport {
  private static final Map<String, List<ClassBytecodeProcessor>> REGISTRY = new LinkedHashMap<String, List<ClassBytecodeProcessor>>();

  private final List<String> implicitImports = new ArrayList<String>();

  public void addImplicidImports(String[] classNames) {
    Collections.addAll(implicitImports, classNames);
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(new String[] { className }, processor);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor) {
    if (processor instanceof JavassistClassBytecodeProcessor) {
      ((JavassistClassBytecodeProcessor) processor).setImplicitImports(implicitImports);
    }
    synchronized (REGISTRY) {
      for (String name : classNames) {
        List<ClassBytecodeProcessor> list = REGISTRY.get(name);
        if (list == null) {
          REGISTRY.put(name, list = new ArrayList<ClassBytecodeProcessor>());
        }
        list.add(processor);
      }
    }
  }

  public static Set<String> getRegisteredClassNames() {
    synchronized (REGISTRY) {
      return new LinkedHashSet<String>(REGISTRY.keySet());
    }
  }

  public static List<ClassBytecodeProcessor> getProcessors(String className) {
    synchronized (REGISTRY) {
      List<ClassBytecodeProcessor> list = REGISTRY.get(className);
      return list == null ? Collections.<ClassBytecodeProcessor>emptyList() : new ArrayList<ClassBytecodeProcessor>(list);
    }
  }

  /** Applies the processors registered for the class in order; a processor's exception is thrown on. */
  public static byte[] applyProcessors(ClassLoader cl, String className, byte[] bytes) {
    for (ClassBytecodeProcessor processor : getProcessors(className)) {
      bytes = processor.process(cl, className, bytes);
    }
    return bytes;
  }

  public static void reset() {
    synchronized (REGISTRY) {
      REGISTRY.clear();
    }
  }
}
