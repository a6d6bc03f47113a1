/*
 * Deploys a war directory through the annotation index, EE aggregation and cleanup processors,
 * then copies a second class in, makes a request and reads the index from the root again. The
 * first test points rebel.stub.source_dirs at a separate class folder, and the second clears it
 * and puts the classes in the war directory itself. In both cases the reloaded index finds the
 * added class and knows exactly one class.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jboss.as.ee.component.deployers.ComponentInstallProcessor;
import org.jboss.as.ee.component.deployers.EECleanUpProcessor;
import org.jboss.as.ee.structure.ComponentAggregationProcessor;
import org.jboss.as.server.DeployerChainAddHandler;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.Phase;
import org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor;
import org.jboss.as.server.deployment.module.ResourceRoot;
import org.jboss.jandex.DotName;
import org.jboss.jandex.Index;
import org.jboss.vfs.VFS;
import org.jboss.vfs.VirtualFile;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import starter.ServerRunner;
import testapp.bank.Account;
import testapp.bank.Ledger;

/**
 * WildFly 8.2.1 indexes a deployment's classes from the rebel.xml source directories (the
 * stand-in's rebel.stub.source_dirs); after a class is added there, the next request's reload re-runs
 * the annotation index processor, which indexes the new class.
 */
@RunWith(ServerRunner.class)
public class ClassPathScanningTest {
  private static final DotName ACCOUNT = DotName.createSimple(Account.class.getName());
  private static final DotName LEDGER = DotName.createSimple(Ledger.class.getName());

  /**
   * Copies the compiled class file from the test class path to the same package path under dir, so
   * testapp.bank.Account goes to dir/testapp/bank/Account.class; Files.copy fails if the target
   * already exists.
   */
  private static void copyClass(Class<?> klass, File dir) throws Exception {
    String path = klass.getName().replace('.', '/') + ".class";
    File to = new File(dir, path);
    to.getParentFile().mkdirs();
    Files.copy(Paths.get(klass.getResource("/" + path).toURI()), to.toPath());
  }

  /**
   * Kept static so that the same instance is both registered in the deployer chain and called
   * directly by deployWar.
   */
  private static AnnotationIndexProcessor indexer = new AnnotationIndexProcessor();

  @BeforeClass
  public static void registerProcessors() {
    // Created only for what its construction does, as Deployments.unit also does; the instance is
    // not kept.
    new ComponentInstallProcessor();
    // Registers the indexer under the subsystem "server" in the STRUCTURE phase at order 4352, so
    // that a reload can run it again.
    DeployerChainAddHandler.addDeploymentProcessor("server", Phase.STRUCTURE, 4352, indexer);
  }

  /** Deploys a war over the folder as far as the reload needs: indexed, EE aggregation, cleanup. */
  private static ResourceRoot deployWar(File war) throws Exception {
    VirtualFile contents = VFS.getChild(war.toURI());
    DeploymentUnit unit = Deployments.createUnit(Deployments.rootService(war.getName(), contents), null);
    ResourceRoot root = new ResourceRoot(contents, null);
    unit.putAttachment(Attachments.DEPLOYMENT_ROOT, root);
    indexer.deploy(Deployments.phaseContext(unit, Phase.STRUCTURE));
    new ComponentAggregationProcessor().deploy(Deployments.phaseContext(unit, Phase.POST_MODULE));
    new EECleanUpProcessor().deploy(Deployments.phaseContext(unit, Phase.CLEANUP));
    return root;
  }

  /** Adds the class to the folder; the next request reloads, and the root's new index is returned. */
  private static Index addAndRequest(Class<?> klass, File dir, ResourceRoot root) throws Exception {
    copyClass(klass, dir);
    // A short pause between writing the file and the request whose reload should see it.
    Thread.sleep(5);
    TestServer.request();
    // The index is read from the resource root, where the indexer attaches it.
    return root.getAttachment(Attachments.ANNOTATION_INDEX);
  }

  @Test
  public void rebelSourcesAreIndexedAndANewClassOnReload() throws Exception {
    File sources = Files.createTempDirectory("classes").toFile();
    copyClass(Account.class, sources);
    // Set before deployWar because the first indexing already reads this directory: Account is
    // found there although the war folder is empty.
    System.setProperty("rebel.stub.source_dirs", sources.getPath());
    ResourceRoot root = deployWar(Files.createTempDirectory("bank.war").toFile());

    Index index = root.getAttachment(Attachments.ANNOTATION_INDEX);
    assertNotNull(index.getClassByName(ACCOUNT));
    assertNull(index.getClassByName(LEDGER));

    index = addAndRequest(Ledger.class, sources, root);
    assertNotNull(index.getClassByName(LEDGER));
    // The reloaded index knows only one class, even though Account is still in the source folder.
    assertEquals(1, index.getKnownClasses().size());
  }

  @Test
  public void withoutRebelXmlAWritableExplodedRootIsWatched() throws Exception {
    // Cleared because the other test may have set it, and JUnit does not fix the order of the
    // tests.
    System.clearProperty("rebel.stub.source_dirs");
    File war = Files.createTempDirectory("branch.war").toFile();
    copyClass(Account.class, war);
    ResourceRoot root = deployWar(war);
    assertNotNull(root.getAttachment(Attachments.ANNOTATION_INDEX).getClassByName(ACCOUNT));

    Index index = addAndRequest(Ledger.class, war, root);
    assertNotNull(index.getClassByName(LEDGER));
    assertEquals(1, index.getKnownClasses().size());
  }
}
