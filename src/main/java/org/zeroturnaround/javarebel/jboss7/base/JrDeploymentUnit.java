/*
 * Contract for an attachable deployment unit that exposes its parent unit and its name.
 */
package org.zeroturnaround.javarebel.jboss7.base;

import org.jboss.as.server.deployment.DeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.ejb.JrAttachable;

public interface JrDeploymentUnit extends JrAttachable
{
  DeploymentUnit getParent();

  String getName();
}
