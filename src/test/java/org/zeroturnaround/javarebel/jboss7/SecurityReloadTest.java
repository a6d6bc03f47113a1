package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jboss.as.ee.component.ComponentConfiguration;
import org.jboss.as.ee.component.ViewConfiguration;
import org.jboss.as.ejb3.component.EJBViewDescription;
import org.jboss.as.ejb3.component.MethodIntf;
import org.jboss.as.ejb3.component.stateless.StatelessComponentDescription;
import org.jboss.as.ejb3.security.EJBMethodSecurityAttribute;
import org.jboss.as.ejb3.security.EJBSecurityViewConfigurator;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.invocation.proxy.ProxyConfiguration;
import org.jboss.invocation.proxy.ProxyFactory;
import org.junit.Test;
import org.junit.runner.RunWith;

import starter.ServerRunner;

/**
 * With reload_security on (the default): when the EJB reload re-runs the security view
 * configuration, the method permissions are applied to the view again, and its services are not
 * installed twice.
 */
@RunWith(ServerRunner.class)
public class SecurityReloadTest {
  @Test
  public void permissionsAreReappliedOnReload() throws Exception {
    assertEquals("[2, 1, 2, 1]", configureOnDeployAndOnReload().toString());
  }

  /**
   * Configures the security of the Greeter view of a stateless bean restricted to role "admin" on
   * deploy and again once the deployment is done; returns, for each run, the interceptors the view
   * got for greet and the services installed so far.
   */
  static List<Integer> configureOnDeployAndOnReload() throws Exception {
    DeploymentUnit unit = Deployments.unit("secure.jar");
    ComponentConfiguration component = Deployments.bean(unit, "GreeterBean", "testapp.GreeterBean", true);
    StatelessComponentDescription bean = (StatelessComponentDescription) component.getComponentDescription();
    bean.setSecurityDomain("other");
    bean.getAnnotationMethodPermissions().setAttribute(null, "testapp.GreeterBean", EJBMethodSecurityAttribute.rolesAllowed(Collections.singleton("admin")));
    EJBViewDescription view = new EJBViewDescription(bean, "testapp.Greeter", MethodIntf.LOCAL, false);
    ClassLoader loader = component.getModuleClassLoader();
    Class<?> viewClass = loader.loadClass("testapp.Greeter");

    List<Integer> result = new ArrayList<Integer>();
    Deployments.installed.clear();
    for (int run = 0; run < 2; run++) {
      ViewConfiguration configuration = view.createViewConfiguration(viewClass, component, new ProxyFactory<Object>(
          new ProxyConfiguration<Object>().setProxyName(viewClass.getName() + "$$$view" + run).setClassLoader(loader)
              .setSuperClass(Object.class).addAdditionalInterface(viewClass)));
      new EJBSecurityViewConfigurator().configure(Deployments.phaseContext(unit), component, view, configuration);
      Method greet = null;
      for (Method m : configuration.getProxyFactory().getCachedMethods()) {
        greet = m.getName().equals("greet") ? m : greet;
      }
      result.add(configuration.getViewInterceptors(greet).size());
      result.add(Deployments.installed.size());
      Deployments.finishDeployment(unit);
    }
    return result;
  }
}
