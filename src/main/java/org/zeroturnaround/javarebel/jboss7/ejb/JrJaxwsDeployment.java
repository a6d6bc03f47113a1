package org.zeroturnaround.javarebel.jboss7.ejb;

import java.util.List;

import org.zeroturnaround.javarebel.jboss7.reloader.EndpointSpec;

/**
 * Implemented on a JBoss internal class by a CBP.
 */
public interface JrJaxwsDeployment {

  /**
   * Takes a list of plugin EndpointSpec values.
   */
  void jrAddEndpoints(List<EndpointSpec> endpointList);
}
