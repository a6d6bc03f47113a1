/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.zeroturnaround.javarebel.support.InvalidDirectoryException;

/** A class path directory named by rebel.xml. */
public class RebelSource {
  private final File dir;

  public RebelSource(File dir) {
    this.dir = dir;
  }

  public File getDir() {
    return dir;
  }

  /**
   * The relative '/'-separated paths of the files and directories under the directory, as they are now
   * (e.g. "com/example" and "com/example/A.class"). Throws InvalidDirectoryException when it is no directory.
   */
  public Set getAllPaths() {
    if (!dir.isDirectory()) {
      throw new InvalidDirectoryException("Not a directory: " + dir.getAbsolutePath());
    }
    Set<String> paths = new TreeSet<String>();
    collect(dir, "", paths);
    return paths;
  }

  private static void collect(File dir, String prefix, Set<String> paths) {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      paths.add(prefix + files[i].getName());
      if (files[i].isDirectory()) {
        collect(files[i], prefix + files[i].getName() + "/", paths);
      }
    }
  }
}
