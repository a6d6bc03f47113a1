/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.watcher;

/** Accepts the paths of class files. */
public class ClassFilePathFilter {
  public static final ClassFilePathFilter INSTANCE = new ClassFilePathFilter();

  public boolean accept(String path) {
    return path.endsWith(".class");
  }
}
