/*
 * Patches the VFS-based resource loader's getPaths() with Javassist so that the path set it
 * returns also holds each directory from the rebel.xml class path sources tied to the loader's
 * root. The imports registered first let the injected source text use short class names.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;

/**
 * Add runtime content to resource loader based on VFS.
 * We modify getPaths() method to add the directories
 * of the rebel.xml class path sources.
 *
 */
public class VFSResourceLoaderCBP extends JavassistClassBytecodeProcessor {

  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\""
      + "JBoss7-EJB" + "-VFSResourceLoaderCBP\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist resolves the unqualified names in the inserted source against these imported
    // packages when it compiles that text.
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("java.io");
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.vfs.util");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.server.deployment.module");
    cp.importPackage("org.jboss.modules");

    // getDeclaredMethod throws if the class declares no getPaths, so process fails on such a
    // class.
    CtMethod getPaths = ctClass.getDeclaredMethod("getPaths");
    // Runs before each normal return, with $_ as the returned path set and root as a field of the
    // patched class. A directory entry com/foo under a source directory adds "com/foo" unless
    // already present. Non-directory entries are skipped, and a null sources array adds nothing.
    getPaths.insertAfter(""
        + "RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root.toURL());"
        + "if (sources != null) {"
        + "  for (int i = 0; i < sources.length; i++) {"
        + "    RebelSource source = sources[i];"
        + "    File rebelDir = source.getDir();"
        + "    VirtualFile vfsRebelDir = VFS.getChild(rebelDir.getPath());"
        + "    Set rebelPaths = source.getAllPaths();"
        + "    for (Iterator iter = rebelPaths.iterator(); iter.hasNext();) {"
        + "      String filePath = (String) iter.next();"
        + "      File rebelFile = new File(rebelDir, filePath);"
        + "      if (rebelFile.isDirectory()) {"
        + "        VirtualFile newVF = VFS.getChild(rebelFile.getPath());"
        + "        String newPackage = newVF.getPathNameRelativeTo(vfsRebelDir);"
        + "        if(!$_.contains(newPackage)) {"
        + "          $_.add(newPackage);"
        + "        }"
        + "      }"
        + "    }"
        + "  }"
        + "}");
  }
}
