/*
 * Watches class-file paths under each root given to startWatching and, on update(), adds every
 * added or changed path each watcher reports to the caller-supplied set, whose reference is kept
 * rather than copied. shutdown closes and forgets all watchers.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers.ejb;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;

public class RebelSourcesWatcher {
  private final Set<String> changedClassFiles;
  private final Set<DirWatcher> watchers = new HashSet<DirWatcher>();

  public RebelSourcesWatcher(Set<String> changedClassFiles) {
    this.changedClassFiles = changedClassFiles;
  }

  public synchronized void startWatching(File root) {
    watchers.add(DirWatcher.make(root, new ClassFilePathFilter()));
  }

  public synchronized void shutdown() {
    for (DirWatcher watcher : watchers) {
      watcher.close();
    }
    watchers.clear();
  }

  public synchronized void update() {
    for (DirWatcher watcher : watchers) {
      changedClassFiles.addAll(watcher.getAddedOrChangedPaths());
    }
  }
}
