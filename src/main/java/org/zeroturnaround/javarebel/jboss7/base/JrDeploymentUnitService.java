/*
 * Empty marker interface: implementing it adds a type and no methods.
 */
package org.zeroturnaround.javarebel.jboss7.base;

public interface JrDeploymentUnitService
{
}
