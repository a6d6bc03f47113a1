/*
 * Tests the agent's Weld integration on deployments built with WebDeployment. The first test marks
 * an EAR unit as a Weld deployment, nests a WAR unit under it, runs Weld's web integration
 * processor and checks that the hook class becomes the WAR's only listener and an EE component.
 * The second puts Weld's post-construct bindings interceptor ahead of a recording one and checks
 * that, after a reload, asking an instance for a method interceptor leads to exactly one
 * post-construct call. The third runs Weld's component configurator and checks that a reload
 * followed by a request removes the WeldInstantiator service. configuration() supplies the bean
 * component for the last two.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.enterprise.inject.spi.InterceptionType;

import org.jboss.as.ee.component.Attachments;
import org.jboss.as.ee.component.BasicComponent;
import org.jboss.as.ee.component.BasicComponentCreateService;
import org.jboss.as.ee.component.BasicComponentInstance;
import org.jboss.as.ee.component.ComponentConfiguration;
import org.jboss.as.ee.component.ComponentConfigurator;
import org.jboss.as.ee.component.ComponentDescription;
import org.jboss.as.ee.component.deployers.EEModuleInitialProcessor;
import org.jboss.as.ee.weld.WeldDeploymentMarker;
import org.jboss.as.naming.ValueManagedReference;
import org.jboss.as.weld.deployment.processors.WebIntegrationProcessor;
import org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor;
import org.jboss.as.weld.ejb.Jsr299BindingsInterceptor;
import org.jboss.invocation.ImmediateInterceptorFactory;
import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;
import org.jboss.metadata.web.spec.ListenerMetaData;
import org.jboss.msc.service.Service;
import org.jboss.msc.service.ServiceBuilder;
import org.jboss.msc.service.ServiceName;
import org.jboss.msc.value.ImmediateValue;
import org.junit.Test;
import org.junit.runner.RunWith;

import starter.ServerRunner;
import testapp.Bean;

/** The agent's Weld hook joins a web deployment; Weld stands aside while an instance is re-injected. */
@RunWith(ServerRunner.class)
public class WeldReloadTest {
  /**
   * Compared with both the listener class names and the component names of the WAR.
   */
  static final String HOOK = "org.jboss.weld.JBossWeld2JRebelRegistrationHook";

  @Test
  public void hookListenerJoinsAWebModuleOfAWeldDeployment() throws Exception {
    WebDeployment ear = new WebDeployment("cdi.ear");
    WeldDeploymentMarker.mark(ear.unit);
    // The WAR is a sub-deployment of the marked EAR, so the Weld marker on its parent applies to
    // it.
    WebDeployment war = new WebDeployment(ear.unit, "cdi.war", Bean.class);
    // Attaches the EE module description that the assertion below reads the hook component from.
    new EEModuleInitialProcessor(false).deploy(war.context);
    // Attaches empty merged metadata that the processor adds the listener to.
    war.war();
    new WebIntegrationProcessor().deploy(war.context);

    List<String> listeners = new ArrayList<String>();
    for (ListenerMetaData listener : war.unit.getAttachment(org.jboss.as.web.common.WarMetaData.ATTACHMENT_KEY).getMergedJBossWebMetaData().getListeners()) {
      listeners.add(listener.getListenerClass());
    }
    // Exactly one listener: the hook.
    assertEquals("[" + HOOK + "]", listeners.toString());
    assertNotNull(war.unit.getAttachment(Attachments.EE_MODULE_DESCRIPTION).getComponentByName(HOOK));
  }

  @Test
  public void weldInterceptorStandsAsideWhileAnInstanceIsReinjected() throws Exception {
    WebDeployment app = new WebDeployment("inject.war", Bean.class);
    ComponentConfiguration configuration = configuration(app);
    final List<String> calls = new ArrayList<String>();
    // The factory below registers its dependencies on this builder, so install() comes only after
    // both interceptors are added.
    ServiceBuilder<?> builder = WebDeployment.CONTAINER.addService(ServiceName.of("inject", "bean"), Service.NULL);
    // as WeldComponentIntegrationProcessor adds it; its bindings service never comes up here
    configuration.addPostConstructInterceptor(Jsr299BindingsInterceptor.factory(InterceptionType.POST_CONSTRUCT, builder, ServiceName.of("inject", "bindings")), 1);
    // The same recorder also serves as greet's interceptor in the method map given to the
    // instance.
    Interceptor postConstruct = new Interceptor() {
      public Object processInvocation(InterceptorContext context) {
        calls.add("post-construct");
        return null;
      }
    };
    // Priority 2 places it after Weld's interceptor at 1, so the recorder is reached only if
    // Weld's step lets the chain go on.
    configuration.addPostConstructInterceptor(new ImmediateInterceptorFactory(postConstruct), 2);
    builder.install();
    BasicComponent component = new BasicComponent(new BasicComponentCreateService(configuration));
    // The constructor is not public; null is passed for its middle Interceptor argument.
    Constructor<BasicComponentInstance> constructor = BasicComponentInstance.class.getDeclaredConstructor(BasicComponent.class, Interceptor.class, java.util.Map.class);
    constructor.setAccessible(true);
    Method greet = configuration.getComponentClass().getMethod("greet");
    BasicComponentInstance instance = constructor.newInstance(component, null, new HashMap<Method, Interceptor>(Collections.singletonMap(greet, postConstruct)));
    // The instance holds a fresh Bean made through its no-argument constructor.
    instance.setInstanceData(BasicComponentInstance.INSTANCE_KEY, new ValueManagedReference(new ImmediateValue<Object>(configuration.getComponentClass().newInstance())));

    TestServer.reloaded(configuration.getComponentClass());
    instance.getInterceptor(greet);
    // Exactly one entry: the post-construct chain ran once during re-injection, despite the Weld
    // bindings service never starting.
    assertEquals("[post-construct]", calls.toString());
  }

  @Test
  public void weldServicesOfAComponentAreItsClassStateCleaners() throws Exception {
    WebDeployment app = new WebDeployment("weld.war", Bean.class);
    ComponentConfiguration configuration = configuration(app);
    ComponentDescription description = configuration.getComponentDescription();
    // The processor's first anonymous class, built with the enclosing processor first and then the
    // values passed here.
    Constructor<?> configurator = WeldComponentIntegrationProcessor.class.getClassLoader().loadClass(WeldComponentIntegrationProcessor.class.getName() + "$1").getDeclaredConstructors()[0];
    configurator.setAccessible(true);
    ((ComponentConfigurator) configurator.newInstance(new WeldComponentIntegrationProcessor(), null, "bean", ServiceName.of("weld", "bootstrap"), ServiceName.of("weld", "start"))).configure(app.context, description, configuration);
    ServiceName instantiator = description.getServiceName().append("WeldInstantiator");
    assertNotNull(WebDeployment.CONTAINER.getService(instantiator));
    // Ends the first deployment, so the change below is handled as a reload.
    app.deployed();

    app.add(Bean.class);
    TestServer.reloaded(configuration.getComponentClass());
    TestServer.request();
    // After the reload and a request, the instantiator service is no longer in the container.
    assertNull(WebDeployment.CONTAINER.getService(instantiator));
  }

  /** The bean's component as the EE processors configure it. */
  private static ComponentConfiguration configuration(WebDeployment app) throws Exception {
    // Attaches the EE module description before Deployments.bean adds the "bean" component to the
    // unit.
    new EEModuleInitialProcessor(false).deploy(app.context);
    return Deployments.bean(app.unit, "bean", Bean.class.getName(), false);
  }
}
