/*
 * Tests the plug-in's JAX-RS reloading against RESTEasy on an Undertow deployment. The static
 * initializer registers a bytecode processor that makes RESTEasy's ServletContainerDispatcher
 * implement the agent's scanner-listener interface, with each callback appending a tagged class
 * name to the shared SCANNED list. The first test uses SCANNED to see which classes reach the
 * dispatcher once new classes are added. The second test calls JBoss7Reloader.onDeploy with two
 * JBossWeb objects that record context parameters and servlet mappings. It then gives RestApp the
 * annotations of RestAppV2, and checks that only the context whose prefix came from the annotation
 * is remapped.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.jboss.metadata.javaee.spec.ParamValueMetaData;
import org.jboss.metadata.web.jboss.JBossWebMetaData;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ServletContainerDispatcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;

import io.undertow.servlet.Servlets;
import starter.ServerRunner;
import testapp.AbstractHello;
import testapp.Hello;
import testapp.HelloProvider;
import testapp.RestApp;
import testapp.RestAppV2;

/** New JAX-RS classes reach the application's RESTEasy dispatcher; an @ApplicationPath change is followed. */
@RunWith(ServerRunner.class)
public class JaxrsReloadTest {
  /**
   * Public and static because the code injected into the dispatcher calls
   * JaxrsReloadTest.SCANNED.add directly by its class name.
   */
  public static final List<String> SCANNED = Collections.synchronizedList(new ArrayList<String>());

  static {
    // the agent's RESTEasy integration: its dispatcher takes the classes the plug-in hands over
    new IntegrationWithImplicitImport().addIntegrationProcessor("org.jboss.resteasy.plugins.server.servlet.ServletContainerDispatcher", new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Source text that Javassist compiles into each added method body; for example,
        // addScannedResourceClass("testapp.Hello") appends "resource testapp.Hello".
        String scanned = JaxrsReloadTest.class.getName() + ".SCANNED.add(";
        ctClass.addInterface(cp.get(JrResteasyScannerListener.class.getName()));
        ctClass.addMethod(CtNewMethod.make("public void addScannedProviderClass(String n) { " + scanned + "\"provider \" + n); }", ctClass));
        ctClass.addMethod(CtNewMethod.make("public void addScannedResourceClass(String n) { " + scanned + "\"resource \" + n); }", ctClass));
        ctClass.addMethod(CtNewMethod.make("public void addScannedJndiResourceClass(String n, String j) { " + scanned + "\"jndi \" + n + \" \" + j); }", ctClass));
      }
    });
  }

  @Test
  public void newResourceAndProviderAreHandedToTheDispatcher() throws Exception {
    WebDeployment app = new WebDeployment("rest", RestApp.class);
    // a dispatcher that was started outside a deployment's class loader comes first
    JBoss7Reloader.getApplication(app.unit).getJaxrsReloader().registerResteasyScanner((JrResteasyScannerListener) (Object) new ServletContainerDispatcher(), getClass().getClassLoader());
    app.startWeb(Servlets.deployment().addServlets(Servlets.servlet("resteasy", HttpServletDispatcher.class).addMapping("/*").setLoadOnStartup(1)));
    // Nothing new has been added yet, so the request must hand over no classes.
    TestServer.request();
    assertEquals("[]", SCANNED.toString());

    app.add(Hello.class, HelloProvider.class, AbstractHello.class, RestAppV2.class);
    TestServer.request();
    // AbstractHello and RestAppV2 are added too, yet only one provider and one resource are
    // expected. The size check rules out duplicates that the TreeSet would hide, and the loader's
    // failures serve as its message.
    assertEquals("[provider testapp.HelloProvider, resource testapp.Hello]", new TreeSet<String>(SCANNED).toString());
    assertEquals(ServerRunner.loader().getFailures().toString(), 2, SCANNED.size());
  }

  @Test
  public void applicationPathChangeMovesTheServletMappingUnlessThePrefixWasSetByHand() throws Exception {
    WebDeployment app = new WebDeployment("path", RestApp.class);
    JBossWebMetaData metaData = new JBossWebMetaData();
    ParamValueMetaData param = new ParamValueMetaData();
    param.setParamName("javax.ws.rs.Application");
    param.setParamValue(RestApp.class.getName());
    metaData.setContextParams(Collections.singletonList(param));
    JBossWeb annotated = new JBossWeb("/v1");
    JBossWeb byHand = new JBossWeb("/custom");
    Thread.currentThread().setContextClassLoader(app.module.getClassLoader());
    // what the patched JBossContextConfig.processWebMetaData of JBoss Web calls (JBoss Web is not in WildFly 8.2.1)
    JBoss7Reloader.onDeploy(app.unit, annotated, metaData);
    // The two contexts share metaData naming RestApp and differ only in their starting prefix; the
    // one starting at "/custom" is expected to be left alone.
    JBoss7Reloader.onDeploy(app.unit, byHand, metaData);

    Class<?> restApp = app.module.getClassLoader().loadClass(RestApp.class.getName());
    // A reload with the annotations unchanged must add no mapping.
    TestServer.reloaded(restApp);
    TestServer.request();
    assertEquals("[]", annotated.mapped.toString());

    redefineAnnotations(restApp, RestAppV2.class);
    TestServer.reloaded(restApp);
    TestServer.request();
    assertEquals("/v2", annotated.parameters.get("resteasy.servlet.mapping.prefix"));
    assertEquals("[/v2/*]", annotated.mapped.toString());
    assertEquals("/custom", byHand.parameters.get("resteasy.servlet.mapping.prefix"));
    assertEquals("[]", byHand.mapped.toString());
  }

  /** What the agent's redefinition of a class does to its annotations: they become those of another class. */
  static void redefineAnnotations(Class<?> klass, Class<?> like) throws Exception {
    // annotationData() is a private JDK method that builds a class's annotation cache. Its result
    // for like is written into klass's annotationData field, so later annotation lookups on klass
    // answer with like's annotations.
    Method data = Class.class.getDeclaredMethod("annotationData");
    data.setAccessible(true);
    Field field = Class.class.getDeclaredField("annotationData");
    field.setAccessible(true);
    field.set(klass, data.invoke(like));
  }

  /**
   * JBoss Web's StandardContext as ApplicationPathUpdater reaches it, standing also for its
   * application context, host, engine, service, mapper and the application's servlet wrapper.
   */
  public static class JBossWeb {
    /**
     * Points back at this object, as getParent, getService, getMapper and findChildren do, so any
     * of these paths a caller follows stays on this one object.
     */
    final JBossWeb context = this;
    /**
     * Holds the context parameters; the constructor seeds the RESTEasy mapping prefix that the
     * assertions read back.
     */
    final Map<String, String> parameters = new HashMap<String, String>();
    final List<String> mapped = new ArrayList<String>();

    JBossWeb(String prefix) {
      parameters.put("resteasy.servlet.mapping.prefix", prefix);
    }

    public JBossWeb getParent() {
      return this;
    }

    public JBossWeb getService() {
      return this;
    }

    public JBossWeb getMapper() {
      return this;
    }

    public Object[] findChildren() {
      return new Object[] { this };
    }

    public String getName() {
      // Any child found through findChildren reports the application class's name.
      return RestApp.class.getName();
    }

    public void addWrapper(String host, String contextPath, String path, Object wrapper, boolean jspWildCard) {
      mapped.add(path);
    }
  }
}
