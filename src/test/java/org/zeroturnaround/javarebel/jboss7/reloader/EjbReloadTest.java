/*
 * Checks the re-running of deployment processors. One test adds a managed bean class and expects
 * its services after the next request. Another checks which processors are recorded and in what
 * order. A third checks that a reloaded bean keeps a single entry in the EE application
 * description. The last checks that javassist can add the JrDeploymentUnitHolder methods to a new
 * class.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jboss.as.ee.component.Attachments;
import org.jboss.as.ee.component.ComponentDescription;
import org.jboss.as.ee.component.EEApplicationDescription;
import org.jboss.msc.service.ServiceController.State;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.jboss7.TestServer;
import org.zeroturnaround.javarebel.jboss7.TestServer.Deployment;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;

import starter.ServerRunner;

/** After a change in a deployed application the recorded deployment processors run again for it. */
@RunWith(ServerRunner.class)
public class EjbReloadTest {
  @Test
  public void aBeanAddedToTheApplicationIsInstalledOnTheNextRequest() throws Exception {
    TestServer server = TestServer.get();
    Deployment app = server.deploy("beans.jar", "testapp.managed.Greeting");
    // Farewell is not part of the deployment yet, so there is no CREATE service for it.
    assertNull(app.service("component", "farewell", "CREATE"));

    app.addClass("testapp.managed.Farewell");
    // Adding the class only makes it loadable; the request lets the processors run again, and the
    // test waits for the server before it checks the new services.
    TestServer.request();
    server.awaitStability();
    assertEquals(State.UP, app.service("component", "farewell", "CREATE").getState());
    assertEquals(State.UP, app.service("component", "farewell", "VIEW", "testapp.managed.Farewell").getState());
  }

  @Test
  public void theRerunnableProcessorsAreRecordedInDeploymentOrderWithTheirSubsystem() throws Exception {
    // Called only so that the server starts and records its processors; the result is not needed.
    TestServer.get();
    List<String> recorded = new ArrayList<String>();
    // A holder whose subsystemName is empty gives an entry such as ":AnnotationIndexProcessor".
    for (DeploymentProcessorHolder holder : JBoss7Reloader.getProcessors()) {
      recorded.add(holder.subsystemName + ":" + holder.deploymentUnitProcessor.getClass().getSimpleName());
    }
    // not: the server's structure and module processors, the blacklisted EE ones, any CLEANUP one
    assertEquals(Arrays.asList(
        "ee:AnnotationPropertyReplacementProcessor", ":AnnotationIndexProcessor", "ee:ResourceReferenceRegistrySetupProcessor",
        "ee:EEModuleNameProcessor", ":CompositeIndexProcessor", "ee:ManagedBeanAnnotationProcessor", "ee:EEAnnotationProcessor",
        "ee:ComponentAggregationProcessor", "ee:EEModuleConfigurationProcessor", "ee:ModuleJndiBindingProcessor",
        "ee:ComponentInstallProcessor"), recorded);
  }

  @Test
  public void theApplicationDescriptionHoldsOneEntryForAReloadedBean() throws Exception {
    Deployment app = TestServer.get().deploy("described.jar", "testapp.managed.Greeting");
    // The reload event for Greeting followed by a request makes the processors run again over the
    // same unit.
    TestServer.reloaded(app.loadClass("testapp.managed.Greeting"));
    TestServer.request();

    EEApplicationDescription application = app.unit.getAttachment(Attachments.EE_APPLICATION_DESCRIPTION);
    Set<ComponentDescription> greetings = application.getComponents("greeting", app.root());
    // A second run must not add another description for "greeting"; the single entry must be the
    // same object the module description holds.
    assertEquals(1, greetings.size());
    assertSame(app.unit.getAttachment(Attachments.EE_MODULE_DESCRIPTION).getComponentByName("greeting"), greetings.iterator().next());
  }

  @Test
  public void theDeploymentUnitHolderMethodsCompileInAClassOfAnyPackage() throws Exception {
    // ClassPool(true) sees the system class path; the LoaderClassPath adds the patching loader, so
    // server and plug-in classes resolve.
    ClassPool cp = new ClassPool(true);
    cp.appendClassPath(new LoaderClassPath(ServerRunner.loader()));
    // The class sits in package testapp, outside JrDeploymentUnitHolder's package, so the added
    // methods cannot rely on package-private access.
    CtClass holder = cp.makeClass("testapp.Holder");
    JrDeploymentUnitHolder.IMPLEMENT.process(cp, ServerRunner.loader(), holder);
    assertTrue(holder.subtypeOf(cp.get(JrDeploymentUnitHolder.class.getName())));
  }
}
