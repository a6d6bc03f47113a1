/*
 * Collects the paths of added or changed class files under watched directories into a set shared
 * with the caller, using one DirWatcher per directory.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;

public class RebelSourcesWatcher {

	private final Set<String> changedClassFiles;

	private final Map<File, DirWatcher> watchers = new HashMap<File, DirWatcher>();

	public RebelSourcesWatcher(Set<String> changedClassFiles) {
		this.changedClassFiles = changedClassFiles;
	}

	/**
	 * Returns true only the first time a given file is watched; later calls keep the existing
	 * watcher.
	 */
	public boolean startWatching(File file) {
		synchronized (watchers) {
			if (!watchers.containsKey(file)) {
				watchers.put(file, DirWatcher.make(file, ClassFilePathFilter.INSTANCE));
				return true;
			}
		}
		return false;
	}

	public void shutdown() {
		synchronized (watchers) {
			watchers.clear();
		}
	}

	public void update() {
		Collection<DirWatcher> list;
		synchronized (watchers) {
			// Watchers are copied under the lock and polled outside it, so slow polling does not
			// block startWatching or shutdown.
			list = new ArrayList<DirWatcher>(watchers.values());
		}
		for (DirWatcher watcher : list) {
			changedClassFiles.addAll(watcher.getAddedOrChangedPaths());
		}
	}
}
