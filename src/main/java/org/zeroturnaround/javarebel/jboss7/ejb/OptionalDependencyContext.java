/*
 * Marks a section of execution under one fixed key through `MonitorUtil`. `enter()` and `exit()`
 * bracket the section, and `isActive()` reports whether execution is inside it. Each `enter()`
 * needs a matching `exit()`.
 */
package org.zeroturnaround.javarebel.jboss7.ejb;

import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class OptionalDependencyContext {
	public static final String OPTIONAL_DEPENDENCY_KEY = "wildfly12.OptionalDependency";

	public static void enter() {
		MonitorUtil.enter(OPTIONAL_DEPENDENCY_KEY);
	}

	public static void exit() {
		MonitorUtil.exit(OPTIONAL_DEPENDENCY_KEY);
	}

	public static boolean isActive() {
		return MonitorUtil.isActive(OPTIONAL_DEPENDENCY_KEY);
	}
}
