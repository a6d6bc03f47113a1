/*
 * Makes a module class implement `JrModule`. It adds a volatile slot for a deployment unit with a
 * setter and getter, plus a method that returns the classes loaded by the module's class loader.
 * The slot is filled and cleared by the code that `ModuleLoadServiceCBP` inserts into the module
 * load service's `start` and `stop`.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrModule;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;

public class ModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    JBoss7VersionUtil.importEjbPluginPackages(cp);

    ctClass.addInterface(cp.get(JrModule.class.getName()));
    
    // `volatile` makes a unit set on the thread that starts the service visible to threads that
    // read it later. The field is null until set, and null again after stop.
    ctClass.addField(CtField.make("private volatile Object jrDeploymentUnit;", ctClass));
    ctClass.addMethod(CtMethod.make("public void setDeploymentUnit(Object unit) {"
                                        + "  this.jrDeploymentUnit = unit;"
                                        + "}", ctClass));

    ctClass.addMethod(CtMethod.make("public Object getDeploymentUnit() {"
    		                            + "  return this.jrDeploymentUnit;"
    		                          + "}", ctClass));

    // The cast requires `getClassLoader` to return a `JrConcurrentClassLoader`; any other loader
    // type makes this method throw `ClassCastException` when called.
    ctClass.addMethod(CtMethod.make(
        "public Set jrGetClassloaderLoadedClasses() {" +
        "  JrConcurrentClassLoader cl = (JrConcurrentClassLoader) getClassLoader();" +
        "  return cl.jrGetLoadedClasses();" +
        "}", ctClass));

    
  }
}
