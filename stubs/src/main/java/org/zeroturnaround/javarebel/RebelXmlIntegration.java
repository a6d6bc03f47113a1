/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers the source directories of rebel.xml. The stand-in takes them from the system property
 * rebel.stub.source_dirs (a path-separator list) for every class path URL; null when it is unset.
 */
public class RebelXmlIntegration {
  public RebelSource[] getRebelClassPathSources(URL url) {
    String dirs = System.getProperty("rebel.stub.source_dirs");
    if (dirs == null || dirs.length() == 0) {
      return null;
    }
    List<RebelSource> sources = new ArrayList<RebelSource>();
    for (String dir : dirs.split(File.pathSeparator)) {
      if (dir.trim().length() > 0) {
        sources.add(new RebelSource(new File(dir.trim())));
      }
    }
    return sources.isEmpty() ? null : sources.toArray(new RebelSource[0]);
  }
}
