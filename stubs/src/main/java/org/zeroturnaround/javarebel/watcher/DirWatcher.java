/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Polls a directory: the relative '/'-separated paths of accepted files added or changed since the last look. */
public class DirWatcher {
  private final File dir;
  private final ClassFilePathFilter filter;
  private Map<String, Long> seen;

  private DirWatcher(File dir, ClassFilePathFilter filter) {
    this.dir = dir;
    this.filter = filter;
    this.seen = scan();
  }

  public static DirWatcher make(File dir, ClassFilePathFilter filter) {
    return new DirWatcher(dir, filter);
  }

  public synchronized Collection<String> getAddedOrChangedPaths() {
    Map<String, Long> now = scan();
    List<String> result = new ArrayList<String>();
    for (Map.Entry<String, Long> e : now.entrySet()) {
      if (!e.getValue().equals(seen.get(e.getKey()))) {
        result.add(e.getKey());
      }
    }
    seen = now;
    return result;
  }

  private Map<String, Long> scan() {
    Map<String, Long> files = new HashMap<String, Long>();
    scan(dir, "", files);
    return files;
  }

  private void scan(File d, String prefix, Map<String, Long> files) {
    File[] list = d.listFiles();
    for (int i = 0; list != null && i < list.length; i++) {
      String path = prefix + list[i].getName();
      if (list[i].isDirectory()) {
        scan(list[i], path + "/", files);
      }
      else if (filter.accept(path)) {
        files.put(path, list[i].lastModified() * 31 + list[i].length());
      }
    }
  }
}
