package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.jboss.as.ee.component.ComponentConfiguration;
import org.jboss.as.ee.component.ComponentConfigurator;
import org.jboss.as.ee.component.ComponentDescription;
import org.jboss.as.ee.component.EEModuleDescription;
import org.jboss.as.ee.component.ViewConfiguration;
import org.jboss.as.ee.component.ViewConfigurator;
import org.jboss.as.ee.component.ViewDescription;
import org.jboss.as.ee.component.ViewService;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.reflect.DeploymentClassIndex;
import org.jboss.invocation.ImmediateInterceptorFactory;
import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;
import org.jboss.invocation.InterceptorFactory;
import org.jboss.invocation.SimpleInterceptorFactoryContext;
import org.jboss.modules.Module;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.jboss7.ejb.JrViewService;
import org.zeroturnaround.javarebel.jboss7.reloader.ViewServiceReloader;

import starter.ServerRunner;

/**
 * J5: the view configurators that built a view's interceptors run again, and the view service takes
 * the new chains, once the bean or view class has changed; without a change nothing is rebuilt.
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
