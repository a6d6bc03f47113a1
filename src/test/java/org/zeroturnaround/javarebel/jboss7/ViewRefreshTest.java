/*
 * Checks that a reload rebuilds EJB view interceptors and transaction attributes only after a
 * reloaded-class event for the bean or view class. Two tests build a component by hand, run a
 * reload step directly and compare the result before and after the event. A configurator that
 * counts its runs in runs makes each rebuild visible in greet's answer. The middle test deploys
 * through TestServer and checks that a view service restarted after an event and a request gets
 * the same live view and is registered for later reloads.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Map;

import javax.ejb.TransactionAttributeType;

import org.jboss.as.ee.component.ComponentConfiguration;
import org.jboss.as.ee.component.ComponentConfigurator;
import org.jboss.as.ee.component.ComponentDescription;
import org.jboss.as.ee.component.ViewConfiguration;
import org.jboss.as.ee.component.ViewConfigurator;
import org.jboss.as.ee.component.ViewDescription;
import org.jboss.as.ee.component.ViewService;
import org.jboss.as.ejb3.component.EJBComponentCreateService;
import org.jboss.as.ejb3.component.EJBViewDescription;
import org.jboss.as.ejb3.component.MethodIntf;
import org.jboss.as.ejb3.component.MethodTransactionAttributeKey;
import org.jboss.as.ejb3.component.stateless.StatelessComponentDescription;
import org.jboss.as.ejb3.component.stateless.StatelessSessionComponentCreateService;
import org.jboss.as.ejb3.deployment.ApplicationExceptions;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.invocation.ImmediateInterceptorFactory;
import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;
import org.jboss.invocation.InterceptorFactory;
import org.jboss.invocation.SimpleInterceptorFactoryContext;
import org.jboss.invocation.proxy.MethodIdentifier;
import org.jboss.invocation.proxy.ProxyConfiguration;
import org.jboss.invocation.proxy.ProxyFactory;
import org.jboss.msc.service.ServiceController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.jboss7.TestServer.Deployment;
import org.zeroturnaround.javarebel.jboss7.base.JrEJBComponentCreateService;
import org.zeroturnaround.javarebel.jboss7.ejb.JrViewService;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;
import org.zeroturnaround.javarebel.jboss7.reloader.ViewServiceReloader;

import starter.ServerRunner;

/**
 * Once the bean or view class has changed, the view configurators that built a view's
 * interceptors run again and the view service takes the new chains, and the EJB's transaction
 * attributes are read again; without a change nothing is rebuilt.
 */
@RunWith(ServerRunner.class)
public class ViewRefreshTest {
  /** The application's view configuration: each run puts an interceptor answering with its run number first in greet's chain. */
  static int runs;

  /**
   * runs is never reset, so "run 1" holds only while this configurator has not run before in this
   * class's lifetime.
   */
  @Test
  public void interceptorsAreRebuiltAfterTheBeanOrViewClassChanges() throws Exception {
    DeploymentUnit unit = Deployments.unit("views.jar");
    ComponentConfiguration component = Deployments.bean(unit, "GreeterBean", "testapp.GreeterBean", false);
    ComponentDescription bean = component.getComponentDescription();
    ViewDescription view = new ViewDescription(bean, "testapp.Greeter");
    // The view must be among the bean's views, so that the server's view step below builds a
    // configuration for it.
    bean.getViews().add(view);
    view.getConfigurators().add(new ViewConfigurator() {
      public void configure(DeploymentPhaseContext context, ComponentConfiguration component, ViewDescription description, ViewConfiguration configuration) {
        // Each run captures its own answer; the first configuration answers "run 1", the next "run
        // 2".
        final String answer = "run " + ++runs;
        configuration.addViewInterceptor(new ImmediateInterceptorFactory(new Interceptor() {
          public Object processInvocation(InterceptorContext context) {
            return answer;
          }
        }), -1);
      }
    });
    // the server's view step for the component: creates the view configuration and runs its configurators
    for (ComponentConfigurator configurator : bean.getConfigurators()) {
      // Matched by simple name, because the configurator class is not referenced directly here.
      if (configurator.getClass().getSimpleName().equals("DefaultComponentViewConfigurator")) {
        configurator.configure(Deployments.phaseContext(unit), bean, component);
      }
    }
    // get(0) is the configuration built for this view, the only one added to this bean.
    ViewService service = new ViewService(component.getViews().get(0));
    // The reloader that belongs to this view service, taken through JrViewService.
    ViewServiceReloader reloader = ((JrViewService) (Object) service).getViewServiceReloader();
    assertEquals("run 1", greet(service));

    // A reload with no class event rebuilds nothing, so the answer stays "run 1".
    reloader.reloadView();
    assertEquals("run 1", greet(service));

    // After an event for the bean class, the next reload runs the configurators again ("run 2"),
    // and a second reload with no new event keeps "run 2".
    TestServer.reloaded(component.getComponentClass());
    reloader.reloadView();
    assertEquals("run 2", greet(service));
    reloader.reloadView();
    assertEquals("run 2", greet(service));

    // An event for the view interface also triggers a rebuild: "run 3".
    TestServer.reloaded(component.getModuleClassLoader().loadClass("testapp.Greeter"));
    reloader.reloadView();
    assertEquals("run 3", greet(service));
    // Empty map text: the loader recorded no failures during these reloads.
    assertEquals("{}", ServerRunner.loader().getFailures().toString());
  }

  @Test
  public void aRestartedViewServiceThatTakesTheLiveViewIsRefreshedOnLaterReloads() throws Exception {
    TestServer server = TestServer.get();
    Deployment app = server.deploy("restarted.jar", "testapp.managed.Greeting");
    // The view service is activated so that it starts, and its value is the live view.
    app.service("component", "greeting", "VIEW", "testapp.managed.Greeting").setMode(ServiceController.Mode.ACTIVE);
    server.awaitStability();
    Object liveView = app.service("component", "greeting", "VIEW", "testapp.managed.Greeting").getValue();

    // The class event is followed by a request, as the agent reports them; afterwards the view
    // service is looked up again and activated again.
    TestServer.reloaded(app.loadClass("testapp.managed.Greeting"));
    TestServer.request();
    ServiceController<?> restarted = app.service("component", "greeting", "VIEW", "testapp.managed.Greeting");
    restarted.setMode(ServiceController.Mode.ACTIVE);
    server.awaitStability();

    // The restarted service holds the same view object as before the reload.
    assertSame(liveView, restarted.getValue());
    ViewServiceReloader reloader = ((JrViewService) restarted.getService()).getViewServiceReloader();
    // Its reloader is in the application's list, so later reloads refresh the restarted service
    // too.
    assertTrue(JBoss7Reloader.getApplication(app.unit).getViewServiceReloaders().contains(reloader));
  }

  @Test
  public void transactionAttributesAreReadAgainAfterTheBeanClassChanges() throws Exception {
    ComponentConfiguration component = Deployments.bean(Deployments.unit("tx.jar"), "GreeterBean", "testapp.GreeterBean", true);
    StatelessComponentDescription bean = (StatelessComponentDescription) component.getComponentDescription();
    // MANDATORY is set for the bean class before the create service reads the attributes.
    bean.getTransactionAttributes().setAttribute(null, "testapp.GreeterBean", TransactionAttributeType.MANDATORY);
    EJBViewDescription view = new EJBViewDescription(bean, "testapp.Greeter", MethodIntf.LOCAL, false);
    ClassLoader loader = component.getModuleClassLoader();
    Class<?> viewClass = loader.loadClass("testapp.Greeter");
    // The create service reads the attributes for the component's views, so the LOCAL view
    // configuration must be added first.
    component.getViews().add(view.createViewConfiguration(viewClass, component, new ProxyFactory<Object>(new ProxyConfiguration<Object>()
        .setProxyName("testapp.Greeter$$$tx").setClassLoader(loader).setSuperClass(Object.class).addAdditionalInterface(viewClass))));
    // The transaction attributes are read here, at construction.
    EJBComponentCreateService service = new StatelessSessionComponentCreateService(component, new ApplicationExceptions());
    assertEquals(TransactionAttributeType.MANDATORY, txAttr(service));

    // the bean's annotation now says NEVER
    bean.getTransactionAttributes().setAttribute(null, "testapp.GreeterBean", TransactionAttributeType.NEVER);
    ((JrEJBComponentCreateService) (Object) service).reload();
    // The description now says NEVER, but a reload with no class event keeps the attributes read
    // at construction.
    assertEquals(TransactionAttributeType.MANDATORY, txAttr(service));

    TestServer.reloaded(component.getComponentClass());
    ((JrEJBComponentCreateService) (Object) service).reload();
    // After an event for the bean class, the reload reads the description again and takes NEVER.
    assertEquals(TransactionAttributeType.NEVER, txAttr(service));
    assertEquals("{}", ServerRunner.loader().getFailures().toString());
  }

  /**
   * The transaction attribute the component takes from its create service for greet called through
   * the local view: the view's entry, else the bean method's (as EJBComponent looks it up).
   */
  private static Object txAttr(EJBComponentCreateService service) throws Exception {
    // Keys are MethodTransactionAttributeKey values of view type and method.
    Map<?, ?> txAttrs = TestServer.field(service, "txAttrs");
    // greet(String) returning String, the method the bean's views expose.
    MethodIdentifier greet = MethodIdentifier.getIdentifier(String.class, "greet", String.class);
    Object attr = txAttrs.get(new MethodTransactionAttributeKey(MethodIntf.LOCAL, greet));
    // The LOCAL entry is tried first, then the BEAN entry; the result is null if neither is
    // present.
    return attr != null ? attr : txAttrs.get(new MethodTransactionAttributeKey(MethodIntf.BEAN, greet));
  }

  /** Calls greet through the chain the view service holds for it. */
  private static Object greet(ViewService service) throws Exception {
    // The chains are keyed by Method. The first entry named greet is created with an empty factory
    // context and invoked with a blank context, and the interceptor the configurator put first
    // answers without going further. The result is null when no greet entry exists.
    for (Map.Entry<?, ?> e : TestServer.<Map<?, ?>>field(service, "viewInterceptorFactories").entrySet()) {
      if (((Method) e.getKey()).getName().equals("greet")) {
        return ((InterceptorFactory) e.getValue()).create(new SimpleInterceptorFactoryContext()).processInvocation(new InterceptorContext());
      }
    }
    return null;
  }
}
