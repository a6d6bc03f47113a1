/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/** A class path directory named by rebel.xml. */
public class RebelSource {
  private final File dir;

  public RebelSource(File dir) {
    this.dir = dir;
  }

  public File getDir() {
    return dir;
  }

  /** The relative paths ('/'-separated) of the files under the directory, as they are now. */
  public Set getAllPaths() {
    Set<String> paths = new TreeSet<String>();
    collect(dir, "", paths);
    return paths;
  }

  private static void collect(File dir, String prefix, Set<String> paths) {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isDirectory()) {
        collect(files[i], prefix + files[i].getName() + "/", paths);
      }
      else {
        paths.add(prefix + files[i].getName());
      }
    }
  }
}
