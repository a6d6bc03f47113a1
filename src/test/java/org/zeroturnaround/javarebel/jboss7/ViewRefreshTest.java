package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import javax.ejb.TransactionAttributeType;

import org.jboss.as.ee.component.ComponentConfiguration;
import org.jboss.as.ee.component.ComponentConfigurator;
import org.jboss.as.ee.component.ComponentDescription;
import org.jboss.as.ee.component.EEApplicationClasses;
import org.jboss.as.ee.component.EEModuleDescription;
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
import org.jboss.as.ejb3.deployment.EjbJarDescription;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.reflect.DeploymentClassIndex;
import org.jboss.invocation.ImmediateInterceptorFactory;
import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;
import org.jboss.invocation.InterceptorFactory;
import org.jboss.invocation.SimpleInterceptorFactoryContext;
import org.jboss.invocation.proxy.MethodIdentifier;
import org.jboss.invocation.proxy.ProxyConfiguration;
import org.jboss.invocation.proxy.ProxyFactory;
import org.jboss.modules.Module;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.jboss7.base.JrEJBComponentCreateService;
import org.zeroturnaround.javarebel.jboss7.ejb.JrViewService;
import org.zeroturnaround.javarebel.jboss7.reloader.ViewServiceReloader;

import starter.ServerRunner;

/**
 * J5: once the bean or view class has changed, the view configurators that built a view's
 * interceptors run again and the view service takes the new chains, and the EJB's transaction
 * attributes are read again; without a change nothing is rebuilt.
 */
@RunWith(ServerRunner.class)
public class ViewRefreshTest {
  /** The application's view configuration: each run puts an interceptor answering with its run number first in greet's chain. */
  static int runs;

  @Test
  public void interceptorsAreRebuiltAfterTheBeanOrViewClassChanges() throws Exception {
    DeploymentUnit unit = Deployments.unit("views.jar");
    Module module = unit.getAttachment(Attachments.MODULE);
    EEModuleDescription moduleDescription = unit.getAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION);
    ComponentDescription bean = new ComponentDescription("GreeterBean", "testapp.GreeterBean", moduleDescription, unit.getServiceName());
    ViewDescription view = new ViewDescription(bean, "testapp.Greeter");
    bean.getViews().add(view);
    view.getConfigurators().add(new ViewConfigurator() {
      public void configure(DeploymentPhaseContext context, ComponentConfiguration component, ViewDescription description, ViewConfiguration configuration) {
        final String answer = "run " + ++runs;
        configuration.addViewInterceptor(new ImmediateInterceptorFactory(new Interceptor() {
          public Object processInvocation(InterceptorContext context) {
            return answer;
          }
        }), -1);
      }
    });
    ComponentConfiguration component = bean.createConfiguration(
        new DeploymentClassIndex(unit.getAttachment(Attachments.REFLECTION_INDEX), module).classIndex("testapp.GreeterBean"),
        module.getClassLoader(), module.getModuleLoader());
    // the server's view step for the component: creates the view configuration and runs its configurators
    for (ComponentConfigurator configurator : bean.getConfigurators()) {
      if (configurator.getClass().getSimpleName().equals("DefaultComponentViewConfigurator")) {
        configurator.configure(Deployments.phaseContext(unit), bean, component);
      }
    }
    ViewService service = new ViewService(component.getViews().get(0));
    ViewServiceReloader reloader = ((JrViewService) (Object) service).getViewServiceReloader();
    assertEquals("run 1", greet(service));

    reloader.reloadView();
    assertEquals("run 1", greet(service));

    ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, module.getClassLoader().loadClass("testapp.GreeterBean"));
    reloader.reloadView();
    assertEquals("run 2", greet(service));
    reloader.reloadView();
    assertEquals("run 2", greet(service));

    ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, module.getClassLoader().loadClass("testapp.Greeter"));
    reloader.reloadView();
    assertEquals("run 3", greet(service));
    assertEquals("{}", ServerRunner.loader().getFailures().toString());
  }

  @Test
  public void transactionAttributesAreReadAgainAfterTheBeanClassChanges() throws Exception {
    DeploymentUnit unit = Deployments.unit("tx.jar");
    Module module = unit.getAttachment(Attachments.MODULE);
    EEModuleDescription moduleDescription = unit.getAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION);
    StatelessComponentDescription bean = new StatelessComponentDescription("GreeterBean", "testapp.GreeterBean",
        new EjbJarDescription(moduleDescription, new EEApplicationClasses(Collections.singletonList(moduleDescription)), false),
        unit.getServiceName(), null);
    bean.getTransactionAttributes().setAttribute(null, "testapp.GreeterBean", TransactionAttributeType.MANDATORY);
    EJBViewDescription view = new EJBViewDescription(bean, "testapp.Greeter", MethodIntf.LOCAL, false);
    ComponentConfiguration component = bean.createConfiguration(
        new DeploymentClassIndex(unit.getAttachment(Attachments.REFLECTION_INDEX), module).classIndex("testapp.GreeterBean"),
        module.getClassLoader(), module.getModuleLoader());
    Class<?> viewClass = module.getClassLoader().loadClass("testapp.Greeter");
    component.getViews().add(view.createViewConfiguration(viewClass, component, new ProxyFactory<Object>(new ProxyConfiguration<Object>()
        .setProxyName("testapp.Greeter$$$tx").setClassLoader(module.getClassLoader()).setSuperClass(Object.class).addAdditionalInterface(viewClass))));
    EJBComponentCreateService service = new StatelessSessionComponentCreateService(component, new ApplicationExceptions());
    assertEquals(TransactionAttributeType.MANDATORY, txAttr(service));

    // the bean's annotation now says NEVER
    bean.getTransactionAttributes().setAttribute(null, "testapp.GreeterBean", TransactionAttributeType.NEVER);
    ((JrEJBComponentCreateService) (Object) service).reload();
    assertEquals(TransactionAttributeType.MANDATORY, txAttr(service));

    ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, component.getComponentClass());
    ((JrEJBComponentCreateService) (Object) service).reload();
    assertEquals(TransactionAttributeType.NEVER, txAttr(service));
    assertEquals("{}", ServerRunner.loader().getFailures().toString());
  }

  /**
   * The transaction attribute the component takes from its create service for greet called through
   * the local view: the view's entry, else the bean method's (as EJBComponent looks it up).
   */
  private static Object txAttr(EJBComponentCreateService service) throws Exception {
    Field f = EJBComponentCreateService.class.getDeclaredField("txAttrs");
    f.setAccessible(true);
    Map<?, ?> txAttrs = (Map<?, ?>) f.get(service);
    MethodIdentifier greet = MethodIdentifier.getIdentifier(String.class, "greet", String.class);
    Object attr = txAttrs.get(new MethodTransactionAttributeKey(MethodIntf.LOCAL, greet));
    return attr != null ? attr : txAttrs.get(new MethodTransactionAttributeKey(MethodIntf.BEAN, greet));
  }

  /** Calls greet through the chain the view service holds for it. */
  private static Object greet(ViewService service) throws Exception {
    Field f = ViewService.class.getDeclaredField("viewInterceptorFactories");
    f.setAccessible(true);
    for (Map.Entry<?, ?> e : ((Map<?, ?>) f.get(service)).entrySet()) {
      if (((Method) e.getKey()).getName().equals("greet")) {
        return ((InterceptorFactory) e.getValue()).create(new SimpleInterceptorFactoryContext()).processInvocation(new InterceptorContext());
      }
    }
    return null;
  }
}
