/*
 * Checks that servlets, filters and filter mappings added to a started web deployment's merged
 * metadata show up in the running Undertow deployment after the next request, that a servlet
 * already running keeps its instance, and that the servlet container initializer runs once more.
 * The static block makes Undertow's servlet context class implement RebelServletContext, and both
 * processors join the deployer chain when the class loads, before any test builds a deployment.
 * Each test builds a WebDeployment, fills in its metadata, starts Undertow and calls deployed();
 * then it copies new classes in, edits the same metadata object and calls TestServer.request()
 * before inspecting app.web.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentUnitProcessor;
import org.jboss.as.server.deployment.Phase;
import org.jboss.as.server.deployment.module.ModuleSpecification;
import org.jboss.as.web.common.WarMetaData;
import org.jboss.metadata.web.jboss.JBossWebMetaData;
import org.jboss.metadata.web.spec.DispatcherType;
import org.jboss.metadata.web.spec.FilterMappingMetaData;
import org.jboss.vfs.VFS;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.wildfly.extension.undertow.deployment.ServletContainerInitializerDeploymentProcessor;
import org.wildfly.extension.undertow.deployment.UndertowDeploymentProcessor;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.FilterMappingInfo;
import io.undertow.servlet.core.ManagedServlet;
import starter.ServerRunner;
import testapp.Greeting;
import testapp.Hi;
import testapp.HiFilter;
import testapp.Sci;

/** After a reload, a servlet and a filter declared after deploy are live, and the initializers re-run. */
@RunWith(ServerRunner.class)
public class WebComponentsReloadTest {
  static {
    // the agent's servlet integration: the container's servlet context is a RebelServletContext
    new IntegrationWithImplicitImport().addIntegrationProcessor("io.undertow.servlet.spec.ServletContextImpl", new JavassistClassBytecodeProcessor() {
      // Only adds RebelServletContext to the interface list of the processed class; the interface
      // is resolved through the given class pool, and no methods are added.
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
      }
    });
  }

  // the subsystem's processors, added at boot
  static final DeploymentUnitProcessor SCIS = WebDeployment.register("undertow", Phase.INSTALL, Phase.INSTALL_SERVLET_INIT_DEPLOYMENT, new ServletContainerInitializerDeploymentProcessor());
  static final DeploymentUnitProcessor UNDERTOW = WebDeployment.register("undertow", Phase.INSTALL, Phase.INSTALL_WAR_DEPLOYMENT, new UndertowDeploymentProcessor("default-host", "default", "default-server"));

  @Test
  public void servletAndFilterDeclaredAfterDeployAreAddedAndInitializersRerun() throws Exception {
    // Sci is the initializer whose RERUNS list the test reads; its class file is copied into the
    // folder with Greeting.
    WebDeployment app = new WebDeployment("web", Greeting.class, Sci.class);
    File services = new File(app.dir, "META-INF/services/javax.servlet.ServletContainerInitializer");
    services.getParentFile().mkdirs();
    // The services file names Sci and nothing else; the class name is ASCII, so the default
    // charset is enough.
    Files.write(services.toPath(), Sci.class.getName().getBytes());
    JBossWebMetaData webXml = app.war();
    WebDeployment.servlet(webXml, "greeting", Greeting.class.getName(), "/greeting");
    WarMetaData war = app.unit.getAttachment(WarMetaData.ATTACHMENT_KEY);
    // The order lists one jar, and the initializer map gives that same jar name the services file,
    // so SCIS.deploy finds exactly one initializer entry.
    war.setOrder(Collections.singletonList("web.jar"));
    war.setScis(Collections.singletonMap("web.jar", VFS.getChild(services.getPath())));
    app.unit.putAttachment(Attachments.MODULE_SPECIFICATION, new ModuleSpecification());
    SCIS.deploy(app.context);
    // The servlet class is the module's own copy, because the deployment info is started with the
    // module's class loader.
    app.startWeb(Servlets.deployment().addServlets(Servlets.servlet("greeting", app.load(Greeting.class)).addMapping("/greeting")));
    app.deployed();
    // Kept so the assertSame below can show the reload reused this servlet rather than creating it
    // again.
    ManagedServlet greeting = app.web.getServlets().getManagedServlet("greeting");

    // Hi and HiFilter reach the folder only now, so they exist only after the first deployment.
    app.add(Hi.class, HiFilter.class);
    WebDeployment.servlet(webXml, "hi", Hi.class.getName(), "/hi");
    WebDeployment.filter(webXml, "hiFilter", HiFilter.class.getName());
    // The URL mapping names no dispatcher and ends up as REQUEST; the servlet-name mapping lists
    // two, so it becomes two mappings, giving three in all.
    FilterMappingMetaData byUrl = new FilterMappingMetaData();
    byUrl.setFilterName("hiFilter");
    byUrl.setUrlPatterns(Arrays.asList("/hi"));
    FilterMappingMetaData byServlet = new FilterMappingMetaData();
    byServlet.setFilterName("hiFilter");
    byServlet.setServletNames(Arrays.asList("greeting"));
    byServlet.setDispatchers(Arrays.asList(DispatcherType.FORWARD, DispatcherType.INCLUDE));
    webXml.setFilterMappings(Arrays.asList(byUrl, byServlet));
    // Editing the metadata alone reruns nothing; the list stays empty until a request.
    assertEquals("[]", reruns(app).toString());
    TestServer.request();

    assertEquals("hi", app.web.getServletPaths().getServletHandlerByPath("/hi").getServletChain().getManagedServlet().getServletInfo().getName());
    assertSame(greeting, app.web.getServlets().getManagedServlet("greeting"));
    assertNotNull(app.web.getFilters().getManagedFilter("hiFilter"));
    List<String> mappings = new ArrayList<String>();
    for (FilterMappingInfo mapping : app.web.getDeploymentInfo().getFilterMappings()) {
      mappings.add(mapping.getFilterName() + " " + mapping.getMapping() + " " + mapping.getDispatcher());
    }
    assertEquals("[hiFilter /hi REQUEST, hiFilter greeting FORWARD, hiFilter greeting INCLUDE]", mappings.toString());
    // On failure the message shows the loader's failures; one rerun is expected, whose printed
    // form lists Greeting and Hi and the context path /web.
    assertEquals(ServerRunner.loader().getFailures().toString(), "[[testapp.Greeting, testapp.Hi] /web]", reruns(app).toString());

    TestServer.request();
    // A second request with no change leaves the count at one.
    assertEquals(1, reruns(app).size());
  }

  @Test
  public void aFilterDeclaredAfterDeployIsAddedToAWebApplicationWithoutServlets() throws Exception {
    WebDeployment app = new WebDeployment("filtered", Greeting.class);
    JBossWebMetaData webXml = app.war();
    // Covers metadata with a null servlets collection, not just an empty one.
    webXml.setServlets(null);
    app.unit.putAttachment(Attachments.MODULE_SPECIFICATION, new ModuleSpecification());
    app.startWeb(Servlets.deployment());
    app.deployed();

    app.add(HiFilter.class);
    WebDeployment.filter(webXml, "hiFilter", HiFilter.class.getName());
    TestServer.request();

    assertNotNull(ServerRunner.loader().getFailures().toString(), app.web.getFilters().getManagedFilter("hiFilter"));
  }

  private static List<?> reruns(WebDeployment app) throws Exception {
    // Reads the static field of Sci as loaded by the module; the test classpath's Sci is a
    // different class with its own RERUNS.
    return (List<?>) app.load(Sci.class).getField("RERUNS").get(null);
  }
}
