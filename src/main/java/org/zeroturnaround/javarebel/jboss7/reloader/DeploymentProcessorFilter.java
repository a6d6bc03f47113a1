/*
 * Decides, from the runtime class name of a deployment unit processor, whether it may be run again
 * during redeployment. A name passes only if it is absent from the exact-name blacklist and either
 * starts with one of the whitelisted prefixes or equals an exact whitelisted name. The blacklist
 * is checked first, so it overrides both whitelist forms, and each rejection is logged at trace
 * level.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Some EEDeploymentUnitProcessors are needed for re-deployment. Others are harmful,
 * rerunning them will break reloading.
 */
public class DeploymentProcessorFilter {
  private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");

  /**
   * The argument must be non-null, since getClass() on null throws NullPointerException; the
   * runtime class name is used, so a subclass is judged by its own name.
   */
  public static boolean isRerunAllowed(Object deploymentUnitProcessor) {
    String name = deploymentUnitProcessor.getClass().getName();

    // Example: "org.jboss.as.ee.naming.ModuleContextProcessor" matches the "org.jboss.as.ee"
    // prefix but is blacklisted, so the result is false;
    // "org.jboss.as.jpa.processor.JPAAnnotationProcessor" matches no prefix but is in the exact
    // whitelist, so the result is true.
    boolean result = !blacklist.contains(name)
      && (match(whitelistPrefixes, name) || whitelist.contains(name));
    if (!result) {
      log.trace("Skip for re-run {}", name);
    }
    return result;
  }

  /**
   * Plain string prefix test with no package-boundary check, so "org.jboss.as.ee" also matches any
   * name that merely begins with those characters; an empty list yields false.
   */
  private static boolean match(List<String> prefixes, String value) {
    for (String prefix : prefixes) {
      if (value.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  private static final List<String> whitelistPrefixes = Arrays.asList(
      "org.jboss.as.ee",
      "org.jboss.as.ejb3",
      "org.jboss.as.webservices.deployers",
      "org.wildfly.extension.undertow.deployment"
      );
  /**
   * Exact fully qualified names for processors outside the whitelisted prefixes.
   */
  private static final Set<String> whitelist = new HashSet<String>(Arrays.asList(
      "org.jboss.as.jsf.deployment.JSFManagedBeanProcessor",
      "org.jboss.as.web.deployment.jsf.JsfManagedBeanProcessor",
      "org.jboss.as.jpa.processor.JPAInterceptorProcessor",
      "org.jboss.as.jpa.processor.JPAAnnotationProcessor",
      "org.jboss.as.jpa.processor.JPAAnnotationParseProcessor",
      "org.jboss.as.jpa.processor.PersistenceRefProcessor",
      "org.jboss.as.jpa.processor.PersistenceUnitDeploymentProcessor",
      "org.jboss.as.jpa.processor.PersistenceBeginInstallProcessor",
      "org.jboss.as.jpa.processor.PersistenceCompleteInstallProcessor",
      "org.jboss.as.weld.deployment.processors.BeanArchiveProcessor",
      "org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor",
      "org.jboss.as.server.deployment.annotation.CompositeIndexProcessor",
      "org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor",
      "org.jboss.as.web.deployment.component.WebComponentProcessor",
      "org.jboss.as.web.deployment.WarMetaDataProcessor",
      "org.jboss.as.web.deployment.WebParsingDeploymentProcessor",
      "org.jboss.as.web.deployment.WarAnnotationDeploymentProcessor",
      "org.jboss.as.web.deployment.WarDeploymentProcessor",
      "org.jboss.as.connector.deployers.datasource.DefaultDataSourceBindingProcessor",
      "org.jboss.as.messaging.deployment.DefaultJMSConnectionFactoryBindingProcessor",
      "org.wildfly.extension.messaging.activemq.deployment.DefaultJMSConnectionFactoryBindingProcessor"

      ));
  /**
   * Every entry lies under one of the whitelisted prefixes, so this set singles out those classes
   * to be excluded from re-running.
   */
  private static final Set<String> blacklist = new HashSet<String>(Arrays.asList(
      "org.jboss.as.ee.component.deployers.EEModuleInitialProcessor",
      "org.jboss.as.ejb3.deployment.processors.CacheDependenciesProcessor",
      "org.jboss.as.ejb3.deployment.processors.EJBClientDescriptorMetaDataProcessor",
      "org.jboss.as.ejb3.deployment.processors.EjbClientContextSetupProcessor",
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
}
