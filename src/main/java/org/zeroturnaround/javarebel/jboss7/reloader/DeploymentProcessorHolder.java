/*
 * Pairs a deployment unit processor with its subsystem name, phase and order so that holders can
 * be sorted; all fields are final and set only by the constructor.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

/**
 * A deployment unit processor kept for re-running, ordered by phase, then by order.
 */
public final class DeploymentProcessorHolder implements Comparable<DeploymentProcessorHolder> {
  public final String subsystemName;
  public final int phase;
  public final int order;
  public final Object deploymentUnitProcessor;

  public DeploymentProcessorHolder(String subsystemName, int phase, int order, Object deploymentUnitProcessor) {
    this.subsystemName = subsystemName;
    this.phase = phase;
    this.order = order;
    this.deploymentUnitProcessor = deploymentUnitProcessor;
  }

  /**
   * Phase decides first: (2, 900) sorts before (3, 0) because 2 - 3 is negative, and only equal
   * phases fall back to comparing order.
   */
  public int compareTo(DeploymentProcessorHolder o) {
    if (phase == o.phase) {
      return order - o.order;
    } else {
      return phase - o.phase;
    }
  }
}
