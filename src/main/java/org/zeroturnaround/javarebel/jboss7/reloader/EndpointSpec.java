package org.zeroturnaround.javarebel.jboss7.reloader;

import java.util.Map;
import java.util.Set;

/**
 * A JAX-WS endpoint servlet to add to a running web deployment: name, class, URL mappings and
 * init parameters.
 */
public class EndpointSpec {

  public final String servletName;
  public final Class<?> servletClass;
  public final Set<String> urlMappings;
  public final Map<String, String> initParams;

  public EndpointSpec(String servletName, Class<?> servletClass, Set<String> urlMappings, Map<String, String> initParams) {
    this.servletName = servletName;
    this.servletClass = servletClass;
    this.urlMappings = urlMappings;
    this.initParams = initParams;
  }
}
