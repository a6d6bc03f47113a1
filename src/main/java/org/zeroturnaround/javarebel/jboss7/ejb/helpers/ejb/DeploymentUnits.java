/*
 * Decides by class name whether a deployment unit processor may run again during a reload. The
 * blacklist is checked first. Otherwise a name is accepted if it starts with one of the whitelist
 * prefixes or is in the exact whitelist, and any other name is rejected. For example,
 * CacheDependenciesProcessor in org.jboss.as.ejb3 matches a prefix but is blacklisted, so it gives
 * false. JPAAnnotationProcessor gives true through the exact list, and a name under
 * org.jboss.as.naming gives false.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers.ejb;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class DeploymentUnits {

  private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");

  public static boolean isRerunAllowed(Object deploymentUnitProcessor) {

    String name = deploymentUnitProcessor.getClass().getName();
    // The name is that of the runtime class, so a subclass is judged by its own name, not its
    // parent's.
    final boolean result = !blacklist.contains(name) && (match(whitelistPrefixes, name) || whitelist.contains(name));
    if (!result && log.isTraceEnabled()) {
      log.trace("Skip for re-run {}", name);
    }
    return result;
  }

  /**
   * These are plain string prefixes with no dot boundary, so "org.jboss.as.ee" also matches any
   * package that begins with those characters.
   */
  private final static List<String> whitelistPrefixes = Arrays.asList("org.jboss.as.ee",
          "org.jboss.as.ejb3",
          "org.jboss.as.webservices.deployers",
          "org.wildfly.extension.undertow.deployment"
  );

  private final static Set<String> whitelist = new HashSet<String>(Arrays.asList("org.jboss.as.jsf.deployment.JSFManagedBeanProcessor",
          "org.jboss.as.web.deployment.jsf.JsfManagedBeanProcessor",
          "org.jboss.as.jpa.processor.JPAInterceptorProcessor",
          "org.jboss.as.jpa.processor.JPAAnnotationProcessor",
          "org.jboss.as.jpa.processor.JPAAnnotationParseProcessor",
          "org.jboss.as.jpa.processor.PersistenceRefProcessor",
          "org.jboss.as.weld.deployment.processors.BeanArchiveProcessor",
          "org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor",
          "org.jboss.as.server.deployment.annotation.CompositeIndexProcessor",
          "org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor",
          "org.jboss.as.web.deployment.component.WebComponentProcessor",
          "org.jboss.as.web.deployment.WarMetaDataProcessor",
          "org.jboss.as.web.deployment.WebParsingDeploymentProcessor",
          "org.jboss.as.connector.deployers.datasource.DefaultDataSourceBindingProcessor",
          "org.jboss.as.messaging.deployment.DefaultJMSConnectionFactoryBindingProcessor"
  ));

  // blacklist has priority over whitelist and whitelist prefixes
  private final static Set<String> blacklist = new HashSet<String>(Arrays.asList("org.jboss.as.ee.component.deployers.EEModuleInitialProcessor",
          "org.jboss.as.ejb3.deployment.processors.CacheDependenciesProcessor",
          "org.jboss.as.ejb3.deployment.processors.EJBClientDescriptorMetaDataProcessor",
          "org.jboss.as.ejb3.deployment.processors.security.JaccEjbDeploymentProcessor",
          "org.jboss.as.ee.naming.ModuleContextProcessor",
          "org.jboss.as.ee.naming.ApplicationContextProcessor",
          "org.jboss.as.ee.concurrent.deployers.EEConcurrentContextProcessor",
          "org.jboss.as.ee.structure.EarStructureProcessor",
          "org.jboss.as.ee.component.deployers.ApplicationClassesAggregationProcessor",
          "org.wildfly.extension.undertow.deployment.SharedSessionManagerDeploymentProcessor",
          "org.wildfly.extension.undertow.deployment.UndertowDependencyProcessor",
          "org.wildfly.extension.undertow.deployment.UndertowJSRWebSocketDeploymentProcessor",
          "org.wildfly.extension.undertow.deployment.WarStructureDeploymentProcessor"
  ));

  /**
   * Returns true at the first prefix that matches; an empty list gives false.
   */
  private static boolean match(List<String> prefixes, String value) {
    for (String prefix : prefixes) {
      if (value.startsWith(prefix)) return true;
    }
    return false;
  }

}
