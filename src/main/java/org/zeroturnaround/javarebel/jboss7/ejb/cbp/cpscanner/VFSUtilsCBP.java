/*
 * Adds a static VFSUtils.isReadOnly(VirtualFile) that looks up the file's VFS mount and returns
 * whether its file system is read-only; ResourceRoot.isReloadable calls this check.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * CBP for class 'org.jboss.vfs.VFSUtils'. 
 */ 
public class VFSUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.vfs");
        
    ctClass.addMethod(CtNewMethod.make("public static boolean isReadOnly(VirtualFile file) " + 
    " {" +
    "  return VFS.getMount(file).getFileSystem().isReadOnly();" +
    "}", ctClass));
  }
}
