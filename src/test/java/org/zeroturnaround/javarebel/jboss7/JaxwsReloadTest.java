/*
 * Exercises JAX-WS reloading on a WebDeployment. The webservices deployment processors are
 * registered once in CHAIN, in phase order, and run by hand over a war with two endpoints;
 * Undertow then gets one WSFServlet per endpoint. The test then adds ByeWs, rewrites web.xml with
 * three servlets and reports HelloWs as reloaded. After the next request, hello's endpoint service
 * must be replaced, ciao's component and service must stay the same, and bye must get its own
 * service and servlet. Finally the model is built again and endpoints are registered in a fresh
 * registry, to check that each name keeps one endpoint.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Collections;

import org.jboss.as.ee.component.Attachments;
import org.jboss.as.ee.component.ComponentDescription;
import org.jboss.as.ee.component.deployers.EEModuleInitialProcessor;
import org.jboss.as.server.deployment.DeploymentUnitProcessor;
import org.jboss.as.server.deployment.Phase;
import org.jboss.as.webservices.config.ServerConfigImpl;
import org.jboss.as.webservices.deployers.AspectDeploymentProcessor;
import org.jboss.as.webservices.deployers.EndpointServiceDeploymentAspect;
import org.jboss.as.webservices.deployers.WSIntegrationProcessorJAXWS_POJO;
import org.jboss.as.webservices.deployers.WSModelDeploymentProcessor;
import org.jboss.as.webservices.deployers.WebServiceAnnotationProcessor;
import org.jboss.as.webservices.deployers.deployment.WSDeploymentBuilder;
import org.jboss.as.webservices.metadata.model.JAXWSDeployment;
import org.jboss.as.webservices.service.EndpointService;
import org.jboss.as.webservices.tomcat.WebMetaDataModifyingDeploymentAspect;
import org.jboss.as.webservices.util.WSAttachmentKeys;
import org.jboss.as.webservices.util.WSServices;
import org.jboss.metadata.web.jboss.JBossWebMetaData;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ValueService;
import org.jboss.msc.value.ImmediateValue;
import org.jboss.ws.common.deployment.ContextPropertiesDeploymentAspect;
import org.jboss.ws.common.deployment.ContextRootDeploymentAspect;
import org.jboss.ws.common.deployment.EndpointNameDeploymentAspect;
import org.jboss.ws.common.deployment.EndpointRegistryDeploymentAspect;
import org.jboss.ws.common.deployment.URLPatternDeploymentAspect;
import org.jboss.ws.common.management.DefaultEndpointRegistry;
import org.jboss.wsf.spi.deployment.DeploymentAspect;
import org.jboss.wsf.spi.deployment.Endpoint;
import org.jboss.wsf.spi.deployment.WSFServlet;
import org.jboss.wsf.spi.metadata.jms.JMSEndpointMetaData;
import org.jboss.wsf.spi.metadata.jms.JMSEndpointsMetaData;
import org.junit.Test;
import org.junit.runner.RunWith;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.core.ManagedServlet;
import starter.ServerRunner;
import testapp.ByeWs;
import testapp.CiaoWs;
import testapp.HelloWs;

/** After a reload, a changed JAX-WS endpoint is rebuilt and a new one gets its servlet. */
@RunWith(ServerRunner.class)
public class JaxwsReloadTest {
  // the webservices subsystem's part of the deployer chain, made at boot
  static final DeploymentUnitProcessor[] CHAIN = {
      WebDeployment.register("webservices", Phase.PARSE, Phase.PARSE_WEBSERVICES_ANNOTATION, new WebServiceAnnotationProcessor()),
      WebDeployment.register("webservices", Phase.PARSE, Phase.PARSE_JAXWS_ENDPOINT_CREATE_COMPONENT_DESCRIPTIONS, new WSIntegrationProcessorJAXWS_POJO()),
      WebDeployment.register("webservices", Phase.INSTALL, Phase.INSTALL_WS_UNIVERSAL_META_DATA_MODEL, new WSModelDeploymentProcessor()),
      aspect(1, new ContextRootDeploymentAspect()),
      aspect(2, new URLPatternDeploymentAspect()),
      aspect(3, new EndpointNameDeploymentAspect()),
      aspect(4, stackProperties()),
      aspect(5, new WebMetaDataModifyingDeploymentAspect()),
      aspect(6, new EndpointRegistryDeploymentAspect()),
      aspect(7, new EndpointServiceDeploymentAspect()) };

  /** The web services stack's servlet, as its deployment aspects configuration gives it. */
  private static DeploymentAspect stackProperties() {
    // Only one context property is configured, the transport class, given as a string so that no
    // CXF class needs loading here.
    ContextPropertiesDeploymentAspect aspect = new ContextPropertiesDeploymentAspect();
    aspect.setContextProperties(Collections.singletonMap("stack.transport.class", "org.jboss.wsf.stack.cxf.CXFServletExt"));
    return aspect;
  }

  private static DeploymentUnitProcessor aspect(int index, DeploymentAspect aspect) {
    // Each aspect's priority is INSTALL_WS_DEPLOYMENT_ASPECTS plus its index, so ContextRoot at +1
    // runs before EndpointService at +7, the same order as CHAIN lists them.
    return WebDeployment.register("webservices", Phase.INSTALL, Phase.INSTALL_WS_DEPLOYMENT_ASPECTS + index, new AspectDeploymentProcessor(aspect));
  }

  @Test
  public void changedEndpointIsRebuiltAndNewEndpointGetsItsServlet() throws Exception {
    // The web services config service is installed first, and the shared container is awaited, so
    // that service is up before any processor runs.
    WebDeployment.CONTAINER.addService(WSServices.CONFIG_SERVICE, new ValueService<ServerConfigImpl>(new ImmediateValue<ServerConfigImpl>(ServerConfigImpl.newInstance()))).install();
    WebDeployment.CONTAINER.awaitStability();
    WebDeployment app = new WebDeployment("ws.war", HelloWs.class, CiaoWs.class);
    JBossWebMetaData webXml = app.war();
    // Each endpoint class is declared as a servlet class in web.xml: "hello" at /hello and "ciao"
    // at /ciao.
    WebDeployment.servlet(webXml, "hello", HelloWs.class.getName(), "/hello");
    WebDeployment.servlet(webXml, "ciao", CiaoWs.class.getName(), "/ciao");
    // Sets up the EE module description that the processors add components to and that
    // getComponentByName("ciao") later reads.
    new EEModuleInitialProcessor(false).deploy(app.context);
    // An empty endpoint model and an empty JMS endpoint list are attached before the chain runs.
    app.unit.putAttachment(WSAttachmentKeys.JAXWS_ENDPOINTS_KEY, new JAXWSDeployment());
    app.unit.putAttachment(WSAttachmentKeys.JMS_ENDPOINT_METADATA_KEY, new JMSEndpointsMetaData(Collections.<JMSEndpointMetaData>emptyList()));
    // Runs CHAIN's processors in their listed order: annotation parsing, then component
    // descriptions, then the model, then aspects 1 to 7.
    for (DeploymentUnitProcessor processor : CHAIN) {
      processor.deploy(app.context);
    }
    // The Undertow servlets carry the same names and mappings as web.xml, so servlet and endpoint
    // names line up.
    app.startWeb(Servlets.deployment().addServlets(Servlets.servlet("hello", WSFServlet.class).addMapping("/hello"), Servlets.servlet("ciao", WSFServlet.class).addMapping("/ciao")));
    app.deployed();
    // The hello controller, servlet and endpoint, and ciao's component and controller, are
    // captured before the change so their identity can be compared afterwards.
    ServiceController<?> hello = WebDeployment.CONTAINER.getService(EndpointService.getServiceName(app.unit, "hello"));
    ManagedServlet helloServlet = app.web.getServlets().getManagedServlet("hello");
    Endpoint deployedHello = app.unit.getAttachment(WSAttachmentKeys.DEPLOYMENT_KEY).getService().getEndpointByName("hello");
    ComponentDescription ciaoComponent = app.unit.getAttachment(Attachments.EE_MODULE_DESCRIPTION).getComponentByName("ciao");
    ServiceController<?> ciao = WebDeployment.CONTAINER.getService(EndpointService.getServiceName(app.unit, "ciao"));

    // ByeWs is new to the deployment; HelloWs is the class reported as reloaded below.
    app.add(HelloWs.class, ByeWs.class);
    // web.xml gains the new endpoint; the re-run of the web parsing processors merges it afresh
    webXml = app.war();
    WebDeployment.servlet(webXml, "hello", HelloWs.class.getName(), "/hello");
    WebDeployment.servlet(webXml, "ciao", CiaoWs.class.getName(), "/ciao");
    WebDeployment.servlet(webXml, "bye", ByeWs.class.getName(), "/bye");
    // The event names HelloWs as loaded through the deployment, and the request that follows is
    // when the reload takes effect.
    TestServer.reloaded(app.load(HelloWs.class));
    TestServer.request();

    // bye must be a WSFServlet mapped at /bye, while hello keeps its earlier ManagedServlet, so
    // servlets are added rather than all recreated.
    assertEquals(WSFServlet.class, app.web.getServlets().getManagedServlet("bye").getServletInfo().getServletClass());
    assertEquals("bye", app.web.getServletPaths().getServletHandlerByPath("/bye").getServletChain().getManagedServlet().getServletInfo().getName());
    assertSame(helloServlet, app.web.getServlets().getManagedServlet("hello"));
    // Three POJO endpoints: hello, ciao and bye.
    assertEquals(3, app.unit.getAttachment(WSAttachmentKeys.JAXWS_ENDPOINTS_KEY).getPojoEndpoints().size());
    assertSame(ciaoComponent, app.unit.getAttachment(Attachments.EE_MODULE_DESCRIPTION).getComponentByName("ciao"));
    Endpoint helloEndpoint = app.unit.getAttachment(WSAttachmentKeys.DEPLOYMENT_KEY).getService().getEndpointByName("hello");
    assertEquals(3, helloEndpoint.getService().getEndpoints().size());
    // A different controller for hello shows its endpoint service was replaced, and the same
    // controller for ciao shows an unchanged endpoint keeps its own. The loader's failures serve
    // as the message for the bye check.
    assertNotSame(hello, WebDeployment.CONTAINER.getService(EndpointService.getServiceName(app.unit, "hello")));
    assertSame(ciao, WebDeployment.CONTAINER.getService(EndpointService.getServiceName(app.unit, "ciao")));
    assertEquals(ServerRunner.loader().getFailures().toString(), "bye", WebDeployment.CONTAINER.getService(EndpointService.getServiceName(app.unit, "bye")).getName().getSimpleName());

    // the model built again over the deployment it has keeps one endpoint per name
    WSDeploymentBuilder.getInstance().build(app.unit);
    // The count stays at 3 and "hello" still resolves to the same Endpoint object, so a second
    // build adds no duplicate.
    assertEquals(3, helloEndpoint.getService().getEndpoints().size());
    assertSame(helloEndpoint, helloEndpoint.getService().getEndpointByName("hello"));
    // the registry of jbossws-common (not WildFly 8.2.1's) takes the rebuilt endpoint under the name it has
    DefaultEndpointRegistry registry = new DefaultEndpointRegistry();
    // The earlier hello endpoint and the rebuilt one are registered in turn, then bye's is
    // unregistered. The name must still resolve to the rebuilt endpoint, showing that the later
    // registration replaced the earlier one and that unregistering another name left it in place.
    registry.register(deployedHello);
    registry.register(helloEndpoint);
    registry.unregister(helloEndpoint.getService().getEndpointByName("bye"));
    assertSame(helloEndpoint, registry.getEndpoint(helloEndpoint.getName()));
  }
}
