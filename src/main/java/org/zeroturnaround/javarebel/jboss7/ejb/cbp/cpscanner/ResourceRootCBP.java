/*
 * Extends the deployment resource root in three ways. It implements JrDeploymentUnitHolder. It
 * gets a JrStateCleaner clean() that removes the annotation index attachment. It also gets
 * isReloadable(), which reports the root as reloadable when RebelXmlIntegrationFactory returns
 * class path sources for its URL or when its file system is not read-only.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.ejb.JrStateCleaner;

/**
 * CBP for class 'org.jboss.as.server.deployment.module.ResourceRoot'. 
 */ 
public class ResourceRootCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Holds source text, not a logger. It expands to a LoggerFactory.getLogger call that is spliced
   * into each generated method body.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // Stub so the injected code below compiles against VFSUtils.isReadOnly
    CtClass stub = cp.get("org.jboss.vfs.VFSUtils");
    stub.addMethod(CtNewMethod.make("public static boolean isReadOnly(VirtualFile file) { return true; }", stub));    
    
    // Adding the holder interface here is what lets the JrDeploymentUnitHolder casts injected by
    // the two processor patches succeed.
    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);
    ctClass.addInterface(cp.get(JrStateCleaner.class.getName()));
 
    // $0 is this. The trace logs whatever attachment was removed, which is null if none was
    // present.
    ctClass.addMethod(CtMethod.make("public void clean() {" +
        "  Object index = $0.removeAttachment(org.jboss.as.server.deployment.Attachments.ANNOTATION_INDEX);"+
        "  " +LOG+ ".trace(\"cleaned class index '\" + index + \"' '\" + root + \"'\");" +
    "}", ctClass));

    // Any exception, including one from toURL, is logged and counts as not reloadable. Because ||
    // short-circuits, VFSUtils.isReadOnly runs only when no class path sources are found.
    ctClass.addMethod(CtMethod.make("public boolean isReloadable() {" +
        "  try {" +
        "    return RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(getRoot().toURL()) != null || !VFSUtils.isReadOnly(getRoot());" + 
        "  } catch (Exception e) {" +
        "    "+LOG+".error(\"isReloadable \" + root.toString(), e);" +
        "    return false;" +
        "  }" +
        "}", ctClass));
      
  }
}
